/*
 * Runs continuous number-plate scanning on an Android camera preview. The activity checks a stored
 * license key and whether the EULA was accepted, opens the camera once the preview surface exists,
 * and starts continuous scanning at once by simulating a shutter press. OCR results come back
 * through handleOcrDecode. When the screen is landscape at ROTATION_90, reads with confidence of
 * at least 70 are collected until there are five; the most frequent one becomes LastScan and the
 * activity finishes with RESULT_OK. A separate bestScanResults list merges near-duplicate reads
 * using a weighted edit distance, and displayResults colours each entry by its confidence.
 */
package com.talvaren.talvarenDemoContinuous;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talvaren.talvarenANPRsdkPro.TalvarenLicenseServer;
import com.talvaren.talvarenANPRsdkPro.TalvarenOCRTask;
import com.talvaren.talvarenANPRsdkPro.OcrResult;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import uk.co.sellevex.omnipostone.R;

/**
 * Implements the surface callbacks to learn when the preview surface exists, and one listener
 * interface for each of the two shutter buttons, continuous and single-shot.
 */
public class TalvarenANPR extends Activity implements SurfaceHolder.Callback,
        ShutterButton.OnShutterButtonListener,
        SshutterButton.OnShutterButtonListener {

    /**
     * onCreate shows the EULA dialog while this preference is absent or false; the dialog's OK
     * button sets it to true.
     */
    static final String EULA_ACCEPTED = "talvarenEULAaccepted";
    /**
     * Every significant plate length is clamped to this value, and isBetter rejects candidates
     * longer than it.
     */
    static final int MAX_PLATE_LENGTH = 7;
    /**
     * checkLicenseKey accepts only a value stored under this key that is exactly 32 characters
     * long.
     */
    static final String PREFERENCES_LICENSEKEY = "preferences_licensekey";

    /**
     * Set by handleOcrDecode to the most frequent of five confident reads just before the activity
     * finishes with RESULT_OK. Being static, it outlives this activity instance.
     */
    public static String LastScan;

    public static String CallBackID;
    /**
     * Collects confident landscape reads. It is replaced by a fresh list once five reads have been
     * reported, but it is not cleared when a scan only times out.
     */
    ArrayList<String> PlateReads;

    /**
     * useViewfinder is final, so it must be assigned here and nowhere else.
     */
    public TalvarenANPR() {
        useViewfinder = false;
        PlateReads = new ArrayList<String>();
    }

    private CameraManager cameraManager;
    private ToggleButton torchButton;
    /**
     * True between surfaceCreated and surfaceDestroyed. onResume uses it to decide whether to open
     * the camera immediately or wait for the surface callback.
     */
    private boolean hasSurface;
    /**
     * Stays null until initCamera succeeds, so most callers check it before use.
     */
    protected TalvarenANPRHandler handler;
    private Button settingsButton;
    private Bitmap lastBitmap;
    private OcrResult lastResult;
    protected String licensekey = null;
    /**
     * Caches a successful key check. onCreate and onResume both reset it, so the key is verified
     * again after each resume.
     */
    protected boolean licenseVerified = false;
    private CustomViewfinder viewfinderView;
    private ShutterButton shutterButton;
    private SshutterButton singleShotShutterButton;
    private TextView ocrResultView;
    private View resultView;
    private ProgressDialog progressDialog;
    private boolean hardwareMenuButton = false;
    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    private ToneGenerator toneGenerator;
    /**
     * Cleared by stopContinuous, onResume and the license dialog. handleOcrDecode ignores results
     * while it is false.
     */
    protected boolean continuousMode = false;
    /**
     * Wall-clock milliseconds recorded by startContinuous; continuousTimeout measures elapsed scan
     * time from this value.
     */
    protected long continuousModeStart = 0;

    Handler getHandler() {

        return handler;
    }

    CameraManager getCameraManager() {

        return cameraManager;
    }

    /**
     * Reports only the toggle's checked state, not the actual state of the camera light.
     */
    public boolean getTorchButtonState() {

        return torchButton.isChecked();
    }

    /**
     * setChecked does not fire the button's click listener, so the camera light is not toggled by
     * this call.
     */
    public void setTorchButtonState(boolean flag) {

        torchButton.setChecked(flag);
    }

    /**
     * Restores both shutter images and leaves continuous mode before showing a dialog that cannot
     * be cancelled by back or an outside tap. OK starts a TalvarenLicenseServer task with this
     * activity and the current handler. Cancel only dismisses, leaving scanning stopped.
     */
    protected void displayInvalidLicenseKeyDialog(final String errormsg) {
        shutterButton.setBackgroundResource(R.drawable.shutter);
        singleShotShutterButton.setBackgroundResource(R.drawable.sshutter);
        continuousMode = false;
        // Inside the anonymous listeners, this refers to the listener, so the activity is captured
        // here for the task constructor.
        final TalvarenANPR caller = this;
        new AlertDialog.Builder(this)
                .setTitle("License Verification Problem")
                .setCancelable(false)
                .setMessage(
                        errormsg
                                + " Please ensure that your device's WiFi adapter is enabled and has Internet access, then click <"
                                + getString(android.R.string.ok)
                                + "> to (re)generate a valid license key from our server.")
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                new TalvarenLicenseServer(caller, handler)
                                        .execute();
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }).show();
    }


    /**
     * Returns true without calling the verifier again once a key has passed. Otherwise
     * verifyLicenseKey yields a day count. A count below 1 rejects the key. A count from 2 to 6
     * shows a warning of count minus one days, so 4 gives "within 3 days". A count of 1 or above 6
     * is accepted silently. On failure the dialog is posted and false is returned.
     */
    protected boolean checkLicenseKey() {
        String action = null;
        licensekey = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(PREFERENCES_LICENSEKEY, null);
        // A null key or one of any length other than 32 is reported as missing.
        if (licensekey != null && licensekey.length() == 32) {

            if (licenseVerified) {
                return true;
            }

            int dayAdvanceWarning = TalvarenOCRTask.verifyLicenseKey(this,
                    licensekey);
            if (dayAdvanceWarning < 1) {
                // Nulling the key makes the check below fail, so the method falls through to the
                // dialog with this message.
                licensekey = null;

                action = "License key invalid or expired.";
            } else if (dayAdvanceWarning > 1 && dayAdvanceWarning <= 6) {
                Toast.makeText(
                        this,
                        "Warning: license key will expire within "
                                + (dayAdvanceWarning - 1) + " days.",
                        Toast.LENGTH_LONG).show();
            }
        } else {
            action = "License key missing.";
        }

        // This second check decides the outcome: only a present 32-character key that was not
        // nulled above passes.
        if (licensekey != null && licensekey.length() == 32) {
            licenseVerified = true;

            return true;
        }

        final String message = action;

        // runOnUiThread runs the Runnable directly on the UI thread, or posts it there from any
        // other thread, so the dialog is always built on the UI thread.
        runOnUiThread(new Runnable() {

            public void run() {
                displayInvalidLicenseKeyDialog(message);
            }
        });

        return false;
    }


    /**
     * Shows a dialog that cannot be cancelled. OK records acceptance so onCreate skips the dialog
     * next time; Cancel closes the activity.
     */
    private void displayEulaDialog() {
        String eulaTitle = getString(R.string.app_name) + ", version "
                + getString(R.string.version_name) + ". "
                + getString(R.string.copyright_short);
        String eulaMessage = getString(R.string.eula);

        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        new AlertDialog.Builder(this).setTitle(eulaTitle).setCancelable(false)
                .setMessage(eulaMessage)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Remember that the EULA has been accepted
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean(EULA_ACCEPTED, true);
                                // commit writes the preference synchronously before the dialog
                                // goes away.
                                editor.commit();

                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Declining the EULA ends the activity without setting a result.
                                finish();
                            }
                        }).show();
    }

    /**
     * Sets up the views and the camera manager only; the camera itself opens later, from onResume
     * or surfaceCreated.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // With readAgain false, the XML defaults are written only if they have never been applied
        // before.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        Window window = getWindow();
        // Keeps the display awake while this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.capture);

        viewfinderView = (CustomViewfinder) findViewById(R.id.viewfinder_view);
        viewfinderView.setDrawViewfinder(false);

        resultView = findViewById(R.id.result_view);

        handler = null;
        lastResult = null;
        hasSurface = false;

        // Forces the key to be verified again for this activity instance.
        licenseVerified = false;

        boolean eulaAccepted = PreferenceManager.getDefaultSharedPreferences(
                this).getBoolean(EULA_ACCEPTED, false);
        if (!eulaAccepted) {
            displayEulaDialog();
        }

        Button closeButton = (Button) findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                // stopContinuous redraws the results with the paused label before the activity
                // closes as cancelled.
                stopContinuous();
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        shutterButton = (ShutterButton) findViewById(R.id.shutter_button);
        shutterButton.setOnShutterButtonListener(this);

        torchButton = (ToggleButton) findViewById(R.id.torch_button);
        torchButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // The ToggleButton flips its own checked state; this handler only switches the
                // camera light.
                if (cameraManager != null) {
                    cameraManager.toggleLight();
                }
            }
        });

        singleShotShutterButton = (SshutterButton) findViewById(R.id.sshutter_button);
        singleShotShutterButton.setOnShutterButtonListener(this);

        // Devices with a permanent menu key reach settings through onCreateOptionsMenu, so the
        // on-screen settings button is hidden there.
        hardwareMenuButton = ViewConfiguration.get(getApplicationContext())
                .hasPermanentMenuKey();

        settingsButton = (Button) findViewById(R.id.settings_button);
        if (hardwareMenuButton) {
            // Hide settings button, as user can access settings with hardware
            // menu button
            settingsButton.setEnabled(false);
            settingsButton.setVisibility(View.INVISIBLE);
        } else {
            settingsButton.setEnabled(true);
            settingsButton.setVisibility(View.VISIBLE);
            settingsButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    stopContinuous();
                    startActivity(new Intent(TalvarenANPR.this,
                            PreferencesActivity.class));
                }
            });
        }

        ocrResultView = (EditText) findViewById(R.id.ocr_result_text_view);
        ocrResultView.setBackgroundColor(Color.BLACK);
        ocrResultView.setCursorVisible(false);
        // Long-pressing the result text opens the context menu, which copies the text.
        registerForContextMenu(ocrResultView);

        // The viewfinder is given the same CameraManager instance that initCamera later opens.
        cameraManager = new CameraManager(getApplication(), this);
        viewfinderView.setCameraManager(cameraManager);
    }

    /**
     * The text is copied to the clipboard as soon as the menu is built, not when its item is
     * chosen; the item reuses the view's id.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(Menu.NONE, v.getId(), 0, "Copy to clipboard");

        TextView text = (TextView) v;
        ClipboardManager ctxclipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ctxclipboard.setText(text.getText());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.capture, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_about:

                return true;
            // Scanning is stopped first, so the results show the paused label when the user
            // returns.
            case R.id.menu_settings:

                stopContinuous();
                startActivity(new Intent(this, PreferencesActivity.class));
                return true;
        }
        return false;
    }

    /**
     * Every resume starts out of continuous mode and with the license unverified. The camera opens
     * here only if the surface survived the pause; otherwise surfaceCreated opens it.
     */
    @Override
    protected void onResume() {
        super.onResume();

        resetStatusView();

        // Only the flag is reset here; the shutter image is restored when initCamera's simulated
        // click runs.
        continuousMode = false;

        licenseVerified = false;

        surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        surfaceHolder = surfaceView.getHolder();

        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(this);
            // Older Android versions need push buffers for a camera preview; later versions set
            // this type automatically.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        // When the surface already exists, surfaceCreated will not be called again, so the camera
        // must be opened here.
        if (hasSurface) {
            initCamera(surfaceHolder);
        }
    }

    /**
     * Opens the camera only on the first creation. The flag is set afterwards so the next onResume
     * opens the camera itself.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            initCamera(holder);
        }
        hasSurface = true;
    }

    /**
     * Opens the camera driver on the holder and creates a new handler. A simulated shutter press
     * then toggles continuous mode; because onResume cleared the mode, the press turns scanning
     * on. Any exception leaves the old handler in place and shows an error dialog.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }

        try {
            cameraManager.openDriver(surfaceHolder);
            handler = new TalvarenANPRHandler(this, cameraManager, false);
            onShutterButtonClick(shutterButton);
        } catch (Exception e) {
            showErrorMessage("Error", "Could not initialise camera. Please restart.");
        }
    }

    /**
     * Returns a font offset based on the smaller screen dimension in pixels. For example, 720x1280
     * gives min 720, so the result is -3 and displayResults uses 19 sp; 600 or less gives -5,
     * above 800 gives 0.
     */
    int adjustFontsize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        if (Math.min(size.x, size.y) <= 600) {
            return -5;
        } else if (Math.min(size.x, size.y) <= 800) {
            return -3;
        } else {
            return 0;
        }
    }

    /**
     * The handler is shut down first and the camera driver closed after it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (handler != null) {
            handler.quitSynchronously();
        }

        if (cameraManager != null) {
            cameraManager.closeDriver();
        }

        // onResume adds the callback whenever no surface exists, so it is removed here to avoid
        // registering it twice.
        if (!hasSurface) {

            SurfaceView sv = (SurfaceView) findViewById(R.id.preview_view);
            sv.getHolder().removeCallback(this);
        }
    }

    /**
     * Repeats onPause's teardown and also frees the tone generator. super.onDestroy runs last,
     * after this activity's own resources are released.
     */
    @Override
    protected void onDestroy() {

        if (handler != null) {
            handler.quitSynchronously();
        }

        if (cameraManager != null) {
            cameraManager.closeDriver();
        }

        if (!hasSurface) {
            SurfaceView sv = (SurfaceView) findViewById(R.id.preview_view);
            sv.getHolder().removeCallback(this);
        }

        // The generator exists only if a beep has been played.
        if (toneGenerator != null) {
            toneGenerator.release();
        }

        super.onDestroy();
    }


    void stopHandler() {
        if (handler != null) {
            handler.stop();
        }
    }

    /**
     * Back first stops scanning. With no result since the last reset it cancels and exits.
     * Otherwise it clears the status and asks the handler to restart the preview, so a second back
     * press exits. The camera key forwards to the handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            stopContinuous();

            if (lastResult == null) {
                setResult(RESULT_CANCELED);
                finish();

                return true;
            } else {
                // resetStatusView nulls lastResult, which is why the next back press takes the
                // exit branch.
                resetStatusView();
                if (handler != null) {
                    handler.sendEmptyMessage(R.id.restart_preview);
                }
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_CAMERA) {

            handler.hardwareShutterButtonClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only the flag changes here; the camera is closed in onPause and onDestroy.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;

    }

    /**
     * The preview is restarted on every surface format or size change.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

        try {
            cameraManager.startPreview();
        } catch (Exception e) {
            showErrorMessage("Error", "Could not initialise camera. Please restart.");
        }
    }

    /**
     * Writes a JPEG at quality 95 to the root of external storage, named prefix +
     * yyyy_MM_dd_HH_mm_ss + optional "_postfix" + ".jpg". Calls are serialized on the activity's
     * monitor. Because the name resolves only to the second, two saves in the same second with the
     * same prefix and postfix target the same file. Any exception, including a null postfix, is
     * swallowed.
     */
    synchronized void saveImage(String prefix, String postfix, Bitmap image) {
        FileOutputStream fileOutputStream = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            Date date_obj = new Date();
            // An empty postfix adds no underscore: prefix "scan" and postfix "x" give
            // "scan<time>_x.jpg", while postfix "" gives "scan<time>.jpg".
            String postfix_ = (postfix.length() > 0 ? "_" + postfix : "");
            String filename = prefix + sdf.format(date_obj) + postfix_ + ".jpg";
            String base_dir = Environment.getExternalStorageDirectory()
                    .toString()
                    + File.separator;
            String full_filename = base_dir + filename;
            fileOutputStream = new FileOutputStream(full_filename);

            image.compress(Bitmap.CompressFormat.JPEG, 95, fileOutputStream);
            fileOutputStream.close();
        } catch (Exception e) {
            // saving is best effort; failures are ignored
        } finally {
            // Closing an already closed FileOutputStream has no effect, so this second close is
            // harmless after a successful write.
            try {
                if (fileOutputStream != null)
                    fileOutputStream.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Clears the mode and restores the idle shutter image. It then redraws bestScanResults with
     * the paused label, overwriting whatever the result view showed.
     */
    void stopContinuous() {
        continuousMode = false;
        shutterButton.setBackgroundResource(R.drawable.shutter);

        displayResults((EditText) findViewById(R.id.ocr_result_text_view), true);
    }

    /**
     * Starts a fresh run: the merged results and their display are cleared, and the timeout clock
     * restarts from now.
     */
    void startContinuous() {

        bestScanResults.clear();
        ((EditText) findViewById(R.id.ocr_result_text_view)).setText("");

        continuousModeStart = System.currentTimeMillis();
        continuousMode = true;
        shutterButton.setBackgroundResource(R.drawable.shutter_pressed);
    }

    /**
     * Assigned false in the constructor.
     */
    protected final boolean useViewfinder;

    /**
     * Returns the scan timeout in seconds. The preference is stored as a string; an empty or
     * non-numeric value keeps the default 25, while "40" gives 40. continuousTimeout multiplies
     * the result by 1000.
     */
    static int getScanTimeout(Context context) {

        int timeout = 25;
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        String timeout_str = prefs.getString("preferences_scanTimeout", "");
        try {
            timeout = Integer.parseInt(timeout_str);
        } catch (NumberFormatException e) {

        }
        return timeout;
    }

    /**
     * Parses the good-read confidence preference in the same way, defaulting to 78.
     */
    static int getConfGoodRead(Context context) {

        int confidence = 78;
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        String prefStr = prefs.getString("preferences_confGoodread", "");
        try {
            confidence = Integer.parseInt(prefStr);
        } catch (NumberFormatException e) {

        }
        return confidence;
    }

    /**
     * Parses the maximum length of bestScanResults in the same way, defaulting to 5.
     */
    static int getNumScanresults(Context context) {

        int results = 5;
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        String prefStr = prefs.getString("preferences_numScanresults", "");
        try {
            results = Integer.parseInt(prefStr);
        } catch (NumberFormatException e) {

        }
        return results;
    }

    /**
     * Each predicate below matches a group of characters that look alike.
     * computeCustomLevenshteinDistance treats a substitution within a group as a free match but
     * adds a weight.
     */
    static final boolean isA4(char c) {
        return c == 'A' || c == '4';
    }

    static final boolean isB8(char c) {
        return c == 'B' || c == '8';
    }

    static final boolean isG6(char c) {
        return c == 'G' || c == '6';
    }

    static final boolean isI1(char c) {
        return c == 'I' || c == '1';
    }

    static final boolean isODQ0U(char c) {
        return c == 'O' || c == '0' || c == 'D' || c == 'Q' || c == 'U';
    }

    static final boolean isOQ0(char c) {
        return c == 'O' || c == '0' || c == 'Q';
    }

    static final boolean isS5(char c) {
        return c == 'S' || c == '5';
    }

    static final boolean isYVU(char c) {
        return c == 'Y' || c == 'V' || c == 'U';
    }

    static final boolean isZ2(char c) {
        return c == 'Z' || c == '2';
    }

    /**
     * Computes a Levenshtein distance using only two rows of the matrix. A substitution between
     * look-alike characters costs 0 in the matrix, and its weight is added to substitution_weight.
     * That weight is summed over every matrix cell where such a pair meets, not only along the
     * best alignment. Example: "B1" against "81" meets B/8 once, weight 0.5, and returns 0.
     */
    static final float computeCustomLevenshteinDistance(String s, String t) {
        int m = s.length();
        int n = t.length();
        int[] d; // matrix
        int[] p; // 'previous' current row of matrix
        int[] _d; // temporary
        int i; // iterates through s
        int j; // iterates through t
        char s_i; // ith character of s
        char t_j; // jth character of t
        int cost; // cost
        float weight;
        float substitution_weight;

        substitution_weight = 0.0f;

        // Step 1
        if (m == 0) {
            // An empty string is as far from the other as the other's length: "" against "AB1"
            // gives 3.
            return n;
        }
        if (n == 0) {
            return m;
        }

        // Just need 2 rows.
        p = new int[m + 1];
        d = new int[m + 1];

        // Step 2
        for (i = 0; i <= m; i++) {
            p[i] = i;
        }

        // Step 3
        for (j = 1; j <= n; j++) {
            // The outer loop walks t and the inner loop walks s, so each row is indexed by
            // positions in s.
            t_j = t.charAt(j - 1);
            d[0] = j;

            // Step 4
            for (i = 1; i <= m; i++) {
                s_i = s.charAt(i - 1);

                // Step 5
                cost = (s_i == t_j ? 0 : 1);
                if (cost == 1) {
                    weight = 0.0f;
                    if (isODQ0U(s_i) && isODQ0U(t_j)) {
                        // The weight depends on which side holds which character. O, Q or 0 in s
                        // costs 0.25, while D or U in s costs 0.5. So s='0' against t='D' adds
                        // 0.25, but s='D' against t='0' adds 0.5.
                        weight = (isOQ0(s_i) || isI1(s_i)) ? 0.25f : 0.5f;
                    } else {
                        if ((isI1(s_i) && isI1(t_j))) {
                            weight = 0.25f;
                        } else {
                            // B/8, G/6 and S/5 each add 0.5.
                            if (isB8(s_i) && isB8(t_j) || isG6(s_i) && isG6(t_j)
                                    || isS5(s_i) && isS5(t_j)) {
                                weight = 0.5f;
                            } else {
                                // Y/V/U, A/4 and Z/2 are the weakest look-alikes and each add a
                                // full 1.0.
                                if (isYVU(s_i) && isYVU(t_j) || isA4(s_i)
                                        && isA4(t_j) || isZ2(s_i) && isZ2(t_j)) {
                                    weight = 1.0f;
                                }
                            }
                        }
                    }
                    if (weight > 0.0) {
                        substitution_weight = substitution_weight + weight;
                        // A weighted pair counts as a match in the matrix; its cost survives only
                        // through the penalty below.
                        cost = 0;
                    }
                }

                // Step 6
                d[i] = Math.min(Math.min(d[i - 1] + 1, p[i] + 1), p[i - 1]
                        + cost);

            }

            // Step 7
            _d = p;
            // After the swap, p holds the row just computed, which is why the result is read from
            // p[m].
            p = d;
            d = _d;
        }

        // Step 8
        float retval = p[m];
        if (substitution_weight > 1.5) { // apportion every 2 (low conf.)
            // substitutions to equivalent of 1
            // new edit
            float penalty = (float) ((substitution_weight - 1) / 2.0);
            // Example: "AZ" against "42" meets A/4 and Z/2, for a weight of 2.0. The matrix
            // distance is 0, so the result is 0 + (2.0 - 1) / 2 = 0.5.
            retval += penalty;
        }

        return retval;
    }

    /**
     * Returns the weighted distance when it falls within a tolerance that widens for longer
     * strings read closer together in time, and -1 otherwise. Null or empty input also gives -1.
     * Example: a distance of 2 between two 7-character reads is accepted at 2000 ms by the third
     * branch, but rejected at 4000 ms.
     */
    float partialStringMatch(String a, String b, long timeDelta) {
        float retval = -1.0f;
        if (a == null || b == null || a.length() <= 0 || b.length() <= 0) {
            return -1.0f;
        }
        int max_length = Math.max(a.length(), b.length());
        int min_length = Math.min(a.length(), b.length());

        retval = computeCustomLevenshteinDistance(a, b);

        // A distance below 1.5 matches regardless of time or length.
        if (retval < 1.5) {
            return retval; // strings are equal within tolerance
        } else if (timeDelta <= 5000 && max_length >= 5 && retval < 2) {
            return retval; // strings read recently and >= 5 chars
        } else if (timeDelta <= 2500 && max_length >= 6 && retval < 2.75) {
            return retval; // strings read very recently and >= 6 chars
        } else if (timeDelta <= 2500 && max_length >= 5 && retval < 2.5) {
            return retval; // strings read very recently and >= 5 chars
        } else if (timeDelta <= 3000 && max_length >= 6 && min_length <= 4
                && retval < 2.5) {
            return retval;
        } else if (max_length >= 4 && timeDelta <= 1500 && retval <= 2.0) {
            return retval;
        }

        return -1.0f; // no match
    }

    synchronized void playAnnoyingBeep(boolean goodScan) {

        // Volume 85 is on ToneGenerator's 0-100 scale. A good scan plays a beep and anything else
        // plays an acknowledge tone. One generator serves every scan and is released at destroy.
        if (toneGenerator == null) {
            // Creation is lazy and happens under the activity's monitor, so only one generator is
            // ever built.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 85);
        }
        if (goodScan) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
        } else {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK);
        }
    }

    static int significantPlateLength(String str) {
        int len = str.length();
        if (len > 0) {
            if (str.charAt(0) == 'I' || str.charAt(0) == '1') {
                --len;
            }
        }
        if (len > 0) {
            if (str.charAt(str.length() - 1) == 'I' || str.charAt(str.length() - 1) == '1') {
                --len;
            }
        }

        return Math.min(MAX_PLATE_LENGTH, len);
    }

    /**
     * Decides whether the new read should replace the old one, applying four rules in order, all
     * based on significant length. The 95% and 90% thresholds are truncated to int. Example: new
     * "AB12CDE" at 80 against old "AB12CD" at 82 fails the first rule. It passes the second, since
     * 80 > (int)(0.95*82) = 77 and the new read is one character longer.
     */
    static boolean isBetter(String newString, int newConfidence,
                            String oldString, int oldConfidence) {

        int significantOldLen = significantPlateLength(oldString);
        int significantNewLen = significantPlateLength(newString);

        // Rule one: higher confidence with the same length, or a new length of 6 or 7 that is at
        // least one character longer.
        if (newConfidence > oldConfidence
                && (significantNewLen == significantOldLen || ((significantNewLen == MAX_PLATE_LENGTH || significantNewLen == 6) && significantNewLen >= significantOldLen + 1))) {
            return true; // higher confidence, with plausable length
        } else if (newConfidence > (int) (0.95 * oldConfidence)
                && significantNewLen <= MAX_PLATE_LENGTH
                && significantNewLen > significantOldLen) {
            return true; // confidence within 5% - and more characters
        } else if (newConfidence > (int) (0.90 * oldConfidence)
                && significantNewLen <= MAX_PLATE_LENGTH
                && significantNewLen > significantOldLen + 1) {
            return true; // confidence within 10% - and at least 2 more
            // characters
        } else if (newConfidence > oldConfidence + 5
                && significantNewLen <= MAX_PLATE_LENGTH
                && (significantNewLen + 1) >= significantOldLen) {
            return true; // confidence more than 5 higher - with a plausable
            // length
        }

        return false;
    }

    /**
     * Also serves as the lock shared by updateBestScanResults and displayResults.
     */
    protected Vector<OcrResult> bestScanResults = new Vector<OcrResult>();

    /**
     * Reads the timeout preference on every call; with the default 25 it turns true once more than
     * 25000 ms have passed since startContinuous.
     */
    boolean continuousTimeout() {
        return System.currentTimeMillis() - continuousModeStart > getScanTimeout(this) * 1000L;
    }

    /**
     * Each stored entry that partialStringMatch pairs with the item is folded into it and removed.
     * The old entry's text, confidence and bitmap win only when isBetter, with the arguments
     * swapped, prefers the old one. The item is then appended, and the oldest entries at the front
     * are dropped to respect the cap. Returns true if any merge took place.
     */
    boolean updateBestScanResults(OcrResult item, int maxNumScanresults) {
        synchronized (bestScanResults) {
            boolean haveNewBest = false;
            String newString = item.getText();
            int newConfidence = item.getMeanConfidence();

            // A single item can absorb several entries; every later comparison uses the item's
            // updated text and confidence.
            for (Iterator<OcrResult> it = bestScanResults.iterator(); it
                    .hasNext();) {
                OcrResult elem = it.next();
                long timeDelta = Math
                        .abs(elem.getTimeObserved() - item.getTimeObserved());
                String oldString = elem.getText();
                float similarity = partialStringMatch(newString, oldString,
                        timeDelta);
                if (similarity >= 0) {
                    String betterString = newString;
                    int betterConfidence = newConfidence;

                    if (isBetter(oldString, elem.getMeanConfidence(),
                            newString, newConfidence)) {
                        betterString = oldString;
                        item.setBitmap(elem.getBitmap());
                        betterConfidence = elem.getMeanConfidence();
                    }
                    item.setMeanConfidence(betterConfidence);
                    item.setText(betterString);

                    // A merged entry's bitmap is not recycled, because the item may now hold that
                    // same bitmap.
                    it.remove();
                    haveNewBest = true;
                }
            }

            bestScanResults.add(item);
            // Example: with a cap of 5, a sixth entry causes the front entry to be recycled and
            // removed.
            if (bestScanResults.size() > maxNumScanresults) {
                int numDelete = bestScanResults.size() - maxNumScanresults;

                int numDeleted = 0;
                for (Iterator<OcrResult> it = bestScanResults.iterator(); it
                        .hasNext() && numDeleted < numDelete;) {
                    OcrResult elem = it.next();

                    elem.recycleBitmap();
                    it.remove();
                    ++numDeleted;
                }
            }

            return haveNewBest;
        }
    }

    void drawViewfinder() {
    }

    /**
     * Rebuilds the whole text from bestScanResults while holding its lock, one result per line
     * with no newline after the last. Each line is coloured by confidence, from green above 92
     * through yellows and oranges to red at 65 or below. Font size is 22 sp plus adjustFontsize;
     * with pauseLabel, a bold white "<paused>" is appended and the size grows by one.
     */
    void displayResults(EditText textview, boolean pauseLabel) {
        int c;
        synchronized (bestScanResults) {
            Iterator<OcrResult> it = bestScanResults.iterator();
            TextView linefmt = null;

            textview.setText("");
            for (c = 0; it.hasNext(); ++c) {
                OcrResult ocrResult = it.next();
                int confidence = ocrResult.getMeanConfidence();
                String text = ocrResult.getText();
                // Checking against size - 1 leaves the final line without a trailing newline.
                if (c < bestScanResults.size() - 1) {
                    text += '\n';
                }
                // A throwaway TextView turns the string into a Spannable, so the colour span can
                // be applied before appending.
                linefmt = new TextView(this);
                linefmt.setText(text, TextView.BufferType.SPANNABLE);
                Spannable bold = (Spannable) linefmt.getText();
                // Example: a confidence of 86 fails the >92 and >88 tests and lands on rgb(192,
                // 255, 0).
                if (confidence > 92) {
                    bold.setSpan(new ForegroundColorSpan(Color.GREEN), 0,
                            text.length(), 0);
                } else if (confidence > 88) {
                    bold.setSpan(new ForegroundColorSpan(Color.rgb(128, 255, 0)),
                            0, text.length(), 0);
                } else if (confidence > 84) {
                    bold.setSpan(new ForegroundColorSpan(Color.rgb(192, 255, 0)),
                            0, text.length(), 0);
                } else if (confidence > 80) {
                    bold.setSpan(new ForegroundColorSpan(Color.YELLOW), 0,
                            text.length(), 0);
                } else if (confidence > 75) {
                    bold.setSpan(new ForegroundColorSpan(Color.rgb(255, 192, 0)),
                            0, text.length(), 0);
                } else if (confidence > 65) {
                    bold.setSpan(new ForegroundColorSpan(Color.rgb(255, 128, 0)),
                            0, text.length(), 0);
                } else {
                    bold.setSpan(new ForegroundColorSpan(Color.RED), 0,
                            text.length(), 0);
                }

                textview.append(bold);
            }
        }

        int fontSize = 22 + adjustFontsize();
        textview.setTypeface(null, Typeface.NORMAL);
        textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

        if (pauseLabel) {

            textview.append("\n\n");
            TextView linefmt = new TextView(this);
            String text = "<paused>";
            linefmt.setText(text, TextView.BufferType.SPANNABLE);
            Spannable bold = (Spannable) linefmt.getText();
            bold.setSpan(new ForegroundColorSpan(Color.WHITE), 0, text.length(),
                    0);
            textview.append(bold);
            textview.setTypeface(null, Typeface.BOLD);
            // setTextSize(float) uses sp, so the paused view is one sp larger than the unpaused
            // one, for example 20 instead of 19.
            textview.setTextSize(fontSize + 1);
        }
    }

    /**
     * Handles one OCR result on the activity's monitor. It returns false when scanning is off or
     * the text has 3 characters or fewer, and true for a usable read. Unless five confident reads
     * end the activity or the timeout stops scanning, it requests the next capture through the
     * handler. Any throwable is swallowed and returns false.
     */
    synchronized boolean handleOcrDecode(OcrResult result) {
        if (!continuousMode) {
            return false;
        }

        // Setting lastResult makes a later back press reset the view instead of exiting.
        lastResult = result;

        EditText textview = null;

        try {

            textview = (EditText) findViewById(R.id.ocr_result_text_view);
            String text = result.getText();
            // Reads of up to three characters, such as "AB1", are never collected but still keep
            // the scan loop running.
            if (text != null && text.length() > 3) {
                lastBitmap = result.getBitmap();
                // Only reads at 70 or above count toward the five. Lower ones skip the orientation
                // check and go straight to the timeout test.
                if (result.getMeanConfidence() >= 70) {
                    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    Display display = windowManager.getDefaultDisplay();
                    int rotation = display.getRotation();
                    // Only ROTATION_90 combined with a landscape configuration is accepted; every
                    // other combination shows a toast instead.
                    if (rotation == Surface.ROTATION_90) {
                        int orientation = getResources().getConfiguration().orientation;
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            PlateReads.add(text);

                            // after five confident reads, report the most frequent one
                            if (PlateReads.size() >= 5) {
                                playAnnoyingBeep(true);
                                // Example: with reads [A, B, A, C, A], A occurs three times and
                                // becomes LastScan.
                                LastScan = mostCommon(PlateReads);
                                Toast.makeText(this, LastScan, Toast.LENGTH_SHORT).show();
                                // A new list ensures the next run starts counting from zero.
                                PlateReads = new ArrayList<String>();
                                stopContinuous();
                                setResult(RESULT_OK);
                                finish();
                                return true;
                            }
                        } else {
                            Toast.makeText(this, "Wrong Orientation", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, "Wrong Orientation", Toast.LENGTH_SHORT).show();
                    }
                }

                // The timeout is checked after each usable read, so scanning stops even while
                // reads keep arriving.
                if (continuousTimeout()) {

                    stopContinuous();
                    return true;
                } else {

                    if (continuousMode && handler != null) {
                        handler.shutterButtonClick();
                    }
                    return true;
                }
            } else {

                // Unusable reads also honour the timeout; otherwise the loop keeps asking for new
                // captures.
                if (continuousTimeout()) {
                    stopContinuous();
                    return false;
                } else {

                    if (continuousMode && handler != null) {
                        handler.shutterButtonClick();
                    }
                    return false;
                }
            }
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Counts occurrences in a HashMap and returns the key with the highest count. Ties go to
     * whichever key the map iterates first, since only a strictly greater count replaces the
     * current best. An empty list leaves max null and throws.
     */
    public static <T> T mostCommon(List<T> list) {
        Map<T, Integer> map = new HashMap<T, Integer>();

        for (T t : list) {
            Integer val = map.get(t);
            map.put(t, val == null ? 1 : val + 1);
        }

        Map.Entry<T, Integer> max = null;

        for (Map.Entry<T, Integer> e : map.entrySet()) {
            if (max == null || e.getValue() > max.getValue())
                max = e;
        }

        return max.getKey();
    }

    private void resetStatusView() {

        resultView.setVisibility(View.GONE);

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        // The single-shot button is shown only when its preference is enabled.
        if (prefs.getBoolean("preferences_showsingleshot", false)) {
            singleShotShutterButton.setVisibility(View.VISIBLE);
        } else {
            singleShotShutterButton.setVisibility(View.GONE);
        }
        prefs.getBoolean("preferences_showtorch", false);

        // After this, a back press exits instead of resetting.
        lastResult = null;

    }

    void setShutterButtonClickable(boolean b) {
        shutterButton.setClickable(b);
    }

    void setButtonVisibility(boolean visible) {

    }

    /**
     * Responds only to the continuous shutter button, toggling the mode. A capture is requested
     * only when the toggle has just turned scanning on.
     */
    public void onShutterButtonClick(ShutterButton b) {

        if (R.id.shutter_button == b.getId()) {

            if (continuousMode) {
                stopContinuous();
            } else {

                startContinuous();
            }

            if (continuousMode && handler != null) {
                handler.shutterButtonClick();
            }
        }
    }

    /**
     * Forwards to the handler whether or not continuous mode is active.
     */
    public void onSingleshotShutterButtonClick(SshutterButton b) {

        if (handler != null) {
            handler.singleShotShutterButtonClick();
        }
    }

    /**
     * Creates a new dialog on every call, with a horizontal bar from 0 to 100 that the user cannot
     * cancel. The field is overwritten, so getProgressDialog returns only the latest one.
     */
    void displayProgressDialog() {

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Please wait");

        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog
                .setMessage("Performing Automated\n Number Plate Recognition...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    ProgressDialog getProgressDialog() {

        return this.progressDialog;
    }

    /**
     * A null listener on the OK button still closes the dialog, because Android dismisses dialogs
     * after any button press.
     */
    void showErrorMessage(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setOnCancelListener(null)
                .setPositiveButton("OK", null).show();
    }
}
