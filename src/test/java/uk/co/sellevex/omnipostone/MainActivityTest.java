/*
 * Robolectric tests of MainActivity as its web page sees it. Each test builds the activity and
 * takes the WebView inside the placeholder frame, along with the object that WebView exposes to
 * JavaScript as Native. It calls that object as the page would, then reads the last script
 * evaluated in the WebView to see the OnNativeResult call sent back. Settings go through the
 * default shared preferences, so a ServiceURL stored by setServiceURL is what later sync calls
 * use. Sync tests start an AppServer on a free port over a temporary folder and stop it in
 * finally. ServerJobsTest also uses the helpers setServiceURL, waitFor and webView.
 */
package uk.co.sellevex.omnipostone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import appserver.AppServer;
import com.sun.net.httpserver.HttpServer;
import com.talvaren.talvarenDemoContinuous.PreferencesActivity;
import com.talvaren.talvarenDemoContinuous.TalvarenANPR;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * commit writes synchronously, so the value is stored before the next line reads it.
   */
  static void setServiceURL(String url) {
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("ServiceURL", url).commit();
  }

  /** Runs the main looper until the condition holds, for up to 15 s. */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // 300 checks with 50 ms sleeps give the 15 s. Idling the main looper runs results that
    // background work posted back to the UI thread; without it lastScript would never change.
    for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    // The condition is checked once more so that a timeout fails the test instead of returning
    // quietly.
    assertTrue("timed out", condition.getAsBoolean());
  }

  static WebView webView(MainActivity main) {
    // Expects the activity to have added its WebView as the first child of the placeholder frame.
    return (WebView) ((FrameLayout) main.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
  }

  static MainActivity.PageCalls page(MainActivity main) {
    // The shadow keeps interfaces by the name given to addJavascriptInterface, so this is the
    // object the page reaches as Native.
    return (MainActivity.PageCalls) shadowOf(webView(main)).getJavascriptInterface("Native");
  }

  static String lastScript(MainActivity main) {
    return shadowOf(webView(main)).getLastEvaluatedJavascript();
  }

  @Test
  public void pageCallsStartTheScreensAndGetTheirResultsBack() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowActivity shadow = shadowOf(main);
    MainActivity.PageCalls page = page(main);
    // A stale name is seeded so the later isEmpty check proves TakePhotos clears the list before
    // starting its screen.
    RapidCamera.PhotoFileNames.add("Old.jpg");

    // Each call starts one screen for a result. The intents are kept in call order so they can be
    // matched to the screens and replayed below.
    ArrayList<ShadowActivity.IntentForResult> started = new ArrayList<>();
    page.ScanBarcode("b1");
    started.add(shadow.getNextStartedActivityForResult());
    page.TakePhoto("c1", "Front.jpg");
    started.add(shadow.getNextStartedActivityForResult());
    page.TakePhotos("r1", "Side");
    started.add(shadow.getNextStartedActivityForResult());
    page.AnnotatePhoto("d1", "Front.jpg", "Mark the damage");
    started.add(shadow.getNextStartedActivityForResult());
    page.ReadPlate("p1");
    started.add(shadow.getNextStartedActivityForResult());
    assertEquals("b1", BarcodeScanner.CallBackID);
    assertEquals("Front.jpg", CameraActivity.CameraFileName);
    assertEquals("Side", RapidCamera.DefaultCameraFileName);
    assertTrue(RapidCamera.PhotoFileNames.isEmpty());
    assertEquals("Mark the damage", DrawingActivity.AnnotationPrompt);
    assertEquals("p1", TalvarenANPR.CallBackID);
    Class<?>[] screens = {BarcodeScanner.class, CameraActivity.class, RapidCamera.class,
        DrawingActivity.class, TalvarenANPR.class};
    for (int i = 0; i < screens.length; i++) {
      assertEquals(screens[i].getName(), started.get(i).intent.getComponent().getClassName());
    }

    // These static fields are where each screen leaves its answer; they are set here as if every
    // screen had just finished.
    BarcodeScanner.LastBarcode = "5012345678900";
    CameraActivity.LastCameraFile = "Front.jpg";
    RapidCamera.PhotoFileNames.add("Side.jpg");
    RapidCamera.PhotoFileNames.add("Side1.jpg");
    DrawingActivity.OutputFileName = "Front.ANT.JPG";
    TalvarenANPR.LastScan = "AB12CDE";
    // Each answer is wrapped as OnNativeResult(callback id, success, text). The TakePhotos list
    // arrives as a JSON array inside the string, so its quotes appear escaped.
    String[] expected = {
      "OnNativeResult(\"b1\",true,\"5012345678900\")",
      "OnNativeResult(\"c1\",true,\"Front.jpg\")",
      "OnNativeResult(\"r1\",true,\"[\\\"Side.jpg\\\",\\\"Side1.jpg\\\"]\")",
      "OnNativeResult(\"d1\",true,\"Front.ANT.JPG\")",
      "OnNativeResult(\"p1\",true,\"AB12CDE\")"};
    for (int i = 0; i < screens.length; i++) {
      // receiveResult matches by the stored intent, so result i reaches the handler for the i-th
      // call and its callback id.
      shadow.receiveResult(started.get(i).intent, Activity.RESULT_OK, null);
      assertEquals(expected[i], lastScript(main));
    }

    // Replaying the barcode intent with RESULT_CANCELED gives success false and the text
    // Cancelled, whatever LastBarcode holds.
    shadow.receiveResult(started.get(0).intent, Activity.RESULT_CANCELED, null);
    assertEquals("OnNativeResult(\"b1\",false,\"Cancelled\")", lastScript(main));
  }

  @Test
  public void syncFetchesTheDatabaseThatQueriesThenRead() throws Exception {
    File folder = Files.createTempDirectory("server").toFile();
    // The server folder holds the database under the name packet. After SyncDatabase, the device
    // copy at Paths.Database answers the query.
    SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(folder, "packet"), null);
    db.execSQL("create table Sites (Code text, Name text)");
    // The doubled quote is SQL escaping, and the Java \n puts a real line break in the value. The
    // expected row at the end shows both characters gone from the text the query returns.
    db.execSQL("insert into Sites values ('S1', 'North''s\nYard')");
    db.close();
    HttpServer server = AppServer.start(0, folder);
    try {
      MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
      MainActivity.PageCalls page = page(main);
      // Before any sync there is no local database, so Query fails at once with the prompt to
      // sync.
      page.Query("q1", "select * from Sites");
      assertEquals("OnNativeResult(\"q1\",false,\"Local database not found. Please sync the device.\")",
          lastScript(main));

      // The activity was built before this URL was stored, so SyncDatabase reads the setting when
      // it is called.
      setServiceURL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
      page.SyncDatabase("s1");
      // Sync finishes asynchronously and reports an empty text on success, hence waitFor rather
      // than an immediate check.
      waitFor(() -> "OnNativeResult(\"s1\",true,\"\")".equals(lastScript(main)));
      assertTrue(new File(Paths.Database(main)).exists());

      page.Query("q2", "select * from Sites");
      assertEquals("OnNativeResult(\"q2\",true,"
          + "\"{\\\"Columns\\\":[\\\"Code\\\",\\\"Name\\\"],\\\"Rows\\\":[{\\\"Values\\\":[\\\"S1\\\",\\\"NorthsYard\\\"]}]}\")",
          lastScript(main));
    } finally {
      // stop(0) frees the port at once, even when an assertion failed.
      server.stop(0);
    }
  }

  @Test
  public void syncReportsTheServersRefusal() throws Exception {
    // An empty folder holds no packet, so the server refuses and its message comes back as the
    // failure text.
    HttpServer server = AppServer.start(0, Files.createTempDirectory("server").toFile());
    try {
      MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
      setServiceURL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
      page(main).SyncDatabase("s2");
      waitFor(() -> "OnNativeResult(\"s2\",false,\"No packet is ready for this device.\")".equals(lastScript(main)));
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void settingsReachTheServiceURLCustomerIDAndPaths() {
    PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
    // setText stores the value in the default shared preferences, which GetServiceURL and
    // GetCustomerID read.
    EditTextPreference url = (EditTextPreference) settings.findPreference("ServiceURL");
    EditTextPreference customer = (EditTextPreference) settings.findPreference("CustomerID");
    url.setText("http://127.0.0.1:9/");
    customer.setText("C42");

    assertEquals("http://127.0.0.1:9/", MainActivity.GetServiceURL(settings));
    assertEquals("C42", MainActivity.GetCustomerID(settings));
    // The customer ID also shows as the preference's summary once entered.
    assertEquals("C42", customer.getSummary());
    // The customer ID is a folder in the root path, and Transactions lies under that root.
    assertTrue(Paths.Root(settings).endsWith("/OmniPost/C42/Documents"));
    assertTrue(Paths.Transactions(settings).endsWith("/OmniPost/C42/Documents/transactions"));
  }

  @Test
  public void menuOpensSettingsAndQuits() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // clickMenuItem returns true only when the activity handled the item.
    assertTrue(shadowOf(main).clickMenuItem(R.id.menu_settings));
    assertEquals(PreferencesActivity.class.getName(),
        shadowOf(main).getNextStartedActivity().getComponent().getClassName());

    PackageManager pm = main.getPackageManager();
    IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
    home.addCategory(Intent.CATEGORY_HOME);
    // A preferred home activity is registered so the final check can show Quit clears it: it
    // expects no preferred activities for this package.
    pm.addPreferredActivity(home, IntentFilter.MATCH_CATEGORY_EMPTY, null, new ComponentName(main, MainActivity.class));
    SecurityManager before = System.getSecurityManager();
    // System.exit would end the test JVM, so this manager turns it into a SecurityException
    // carrying the status. checkPermission allows everything else, including restoring the earlier
    // manager in finally.
    System.setSecurityManager(new SecurityManager() {
      @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
      @Override public void checkPermission(java.security.Permission perm) { }
    });
    try {
      shadowOf(main).clickMenuItem(R.id.quit);
      // Reached only if Quit returned without calling System.exit.
      fail("Quit did not exit");
    } catch (SecurityException e) {
      assertEquals("exit 0", e.getMessage());
    } finally {
      System.setSecurityManager(before);
    }
    // getPreferredActivities returns the number of entries for the package; zero means Quit
    // cleared the home default before exiting.
    assertEquals(0, pm.getPreferredActivities(new ArrayList<>(), new ArrayList<>(), main.getPackageName()));
  }
}
