package com.talvaren.talvarenDemoContinuous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.WindowManager;
import com.talvaren.talvarenANPRsdkPro.OcrResult;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import uk.co.sellevex.omnipostone.R;

@RunWith(RobolectricTestRunner.class)
public class TalvarenANPRTest {

  static SharedPreferences prefs() {
    return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
  }

  static TalvarenANPR open(boolean eulaAccepted) {
    prefs().edit().putBoolean(TalvarenANPR.EULA_ACCEPTED, eulaAccepted).commit();
    return Robolectric.buildActivity(TalvarenANPR.class).setup().get();
  }

  static OcrResult read(String text, int confidence) {
    OcrResult r = new OcrResult();
    r.setText(text);
    r.setMeanConfidence(confidence);
    return r;
  }

  @Test
  @Config(qualifiers = "land")
  public void fiveConfidentLandscapeReadsGiveTheMostCommon() {
    TalvarenANPR anpr = open(true);
    shadowOf(((WindowManager) anpr.getSystemService(WindowManager.class)).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
    anpr.findViewById(R.id.shutter_button).performClick();
    assertTrue(anpr.continuousMode);

    String[] reads = {"AB12CDE", "AB12CDF", "AB12CDE", "AB12CDF", "AB12CDE"};
    for (String text : reads) {
      assertFalse(anpr.isFinishing());
      anpr.updateBestScanResults(read(text, 80), TalvarenANPR.getNumScanresults(anpr));
      assertTrue(anpr.handleOcrDecode(read(text, 80)));
    }
    assertEquals("AB12CDE", TalvarenANPR.LastScan);
    assertEquals(Activity.RESULT_OK, shadowOf(anpr).getResultCode());
    assertTrue(anpr.isFinishing());
    assertFalse(anpr.continuousMode);
    assertEquals("AB12CDE\n\n<paused>", ((android.widget.EditText) anpr.findViewById(R.id.ocr_result_text_view)).getText().toString());
  }

  @Test
  public void aPortraitReadSaysWrongOrientationAndALowConfidenceOneIsNotCounted() {
    TalvarenANPR anpr = open(true);
    anpr.startContinuous();
    assertTrue(anpr.handleOcrDecode(read("AB12CDE", 90)));
    assertEquals("Wrong Orientation", ShadowToast.getTextOfLatestToast());
    assertTrue(anpr.PlateReads.isEmpty());
    assertFalse(anpr.handleOcrDecode(read("AB1", 90)));
    anpr.stopContinuous();
    assertFalse(anpr.handleOcrDecode(read("AB12CDE", 90)));
  }

  @Test
  public void theScanTimeoutEndsContinuousMode() {
    TalvarenANPR anpr = open(true);
    prefs().edit().putString("preferences_scanTimeout", "10").commit();
    anpr.startContinuous();
    anpr.continuousModeStart = System.currentTimeMillis() - 9000;
    anpr.handleOcrDecode(read("AB1", 90));
    assertTrue(anpr.continuousMode);
    anpr.continuousModeStart = System.currentTimeMillis() - 11000;
    anpr.handleOcrDecode(read("AB1", 90));
    assertFalse(anpr.continuousMode);
  }

  @Test
  public void theLicenceCheckRefusesAndNothingIsRecognised() {
    TalvarenANPR anpr = open(true);
    SurfaceView preview = (SurfaceView) anpr.findViewById(R.id.preview_view);
    anpr.surfaceCreated(preview.getHolder());
    assertTrue(anpr.continuousMode);
    anpr.handler.obtainMessage(R.id.ocr_decode, 4, 4, new byte[24]).sendToTarget();
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertTrue(shadowOf(dialog).getMessage().toString().startsWith("License key missing."));
    assertFalse(anpr.continuousMode);
    assertTrue(anpr.bestScanResults.isEmpty());

    prefs().edit().putString(TalvarenANPR.PREFERENCES_LICENSEKEY, "0123456789abcdef0123456789abcdef").commit();
    assertFalse(anpr.checkLicenseKey());
    shadowOf(Looper.getMainLooper()).idle();
    dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertTrue(shadowOf(dialog).getMessage().toString().startsWith("License key invalid or expired."));
  }

  @Test
  public void theEulaDialogStoresItsAcceptance() {
    TalvarenANPR anpr = open(false);
    AlertDialog eula = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertNotNull(eula);
    eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(prefs().getBoolean(TalvarenANPR.EULA_ACCEPTED, false));
    assertFalse(anpr.isFinishing());
  }

  @Test
  public void isBetterWeighsConfidenceAgainstLength() {
    assertTrue(TalvarenANPR.isBetter("AB12CDE", 81, "AB12CDF", 80));  // higher confidence, same length
    assertTrue(TalvarenANPR.isBetter("AB12CDE", 81, "AB12CD", 80));   // higher, one more on a 7 plate
    assertFalse(TalvarenANPR.isBetter("AB12C", 81, "AB12", 90));      // much lower
    assertTrue(TalvarenANPR.isBetter("AB12C", 77, "AB12", 80));       // within 5%, longer
    assertFalse(TalvarenANPR.isBetter("AB12C", 76, "AB12", 80));
    assertTrue(TalvarenANPR.isBetter("AB12CD", 73, "AB12", 80));      // within 10%, two longer
    assertTrue(TalvarenANPR.isBetter("ABC", 86, "AB12", 80));         // 5 higher, one shorter
    assertFalse(TalvarenANPR.isBetter("AB", 86, "AB12", 80));
    assertEquals(6, TalvarenANPR.significantPlateLength("1AB12CD1"));
    assertEquals(7, TalvarenANPR.significantPlateLength("AB12CDEFGH"));
    assertEquals(0, TalvarenANPR.significantPlateLength("1"));
  }

  @Test
  public void partialStringMatchAllowsMoreForRecentLongReads() {
    assertEquals(0f, TalvarenANPR.computeCustomLevenshteinDistance("8O", "B0"), 0.001f);    // lookalikes, weight 0.75
    assertEquals(3f, TalvarenANPR.computeCustomLevenshteinDistance("", "ABC"), 0.001f);
    assertEquals(1f, TalvarenANPR.computeCustomLevenshteinDistance("AB12CDE", "AB12CDX"), 0.001f);
    assertEquals(0.5f, TalvarenANPR.computeCustomLevenshteinDistance("AZ", "42"), 0.001f);   // weight 2 costs (2 - 1) / 2

    TalvarenANPR anpr = open(true);
    assertEquals(-1f, anpr.partialStringMatch(null, "AB", 0), 0f);
    assertEquals(1f, anpr.partialStringMatch("AB12CDE", "AB12CDX", 60000), 0f);
    assertEquals(-1f, anpr.partialStringMatch("AB12CDE", "AB12CXX", 60000), 0f);
    assertEquals(2f, anpr.partialStringMatch("AB12CDE", "AB12CXX", 1500), 0f);
    assertEquals(-1f, anpr.partialStringMatch("AB12CDE", "AB12CXX", 4000), 0f);
    assertEquals(2f, anpr.partialStringMatch("ABCDEF", "ABCD", 3000), 0f);
  }

  @Test
  public void updateBestScanResultsMergesMatchingReadsAndKeepsTheNewest() {
    TalvarenANPR anpr = open(true);
    assertFalse(anpr.updateBestScanResults(read("AB12CDE", 90), 2));
    assertTrue(anpr.updateBestScanResults(read("AB12CDF", 80), 2));
    assertEquals(1, anpr.bestScanResults.size());
    assertEquals("AB12CDE", anpr.bestScanResults.get(0).getText());
    assertEquals(90, anpr.bestScanResults.get(0).getMeanConfidence());

    assertFalse(anpr.updateBestScanResults(read("XY99ZZZ", 70), 2));
    assertFalse(anpr.updateBestScanResults(read("LM55QRS", 70), 2));
    assertEquals(2, anpr.bestScanResults.size());
    assertEquals("XY99ZZZ", anpr.bestScanResults.get(0).getText());
    assertEquals("b", TalvarenANPR.mostCommon(Arrays.asList("a", "b", "b", "c")));
  }

  @Test
  public void theSettingsScreenKeepsItsSummariesInStep() {
    PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
    assertEquals("25", settings.findPreference("preferences_scanTimeout").getSummary());
    CheckBoxPreference singleShot = (CheckBoxPreference) settings.findPreference("preferences_showsingleshot");
    assertEquals("Disabled", singleShot.getSummary());
    singleShot.setChecked(true);
    assertEquals("Enabled", singleShot.getSummary());
  }
}
