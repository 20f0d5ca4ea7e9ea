/*
 * Runs a camera screen that takes a series of photos with the legacy Camera API and saves each one
 * as a JPEG. surfaceChanged opens the camera, applies flash, rotation and picture size, and starts
 * the preview. The capture button or key calls TakePhoto, which focuses and then calls
 * takePicture. onPictureTaken writes the JPEG under the first free name, reads its EXIF
 * orientation, hands the file to RapidBitmap.CompressFile, records the name and restarts the
 * preview. The static fields DefaultCameraFileName, FlashEnabled and PhotoFileNames carry state
 * between callers and instances. onPause releases the camera, and it is reopened only after
 * onResume registers the surface callback again.
 */
package uk.co.sellevex.omnipostone;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.media.MediaActionSound;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RapidCamera extends AppCompatActivity implements Camera.PictureCallback, SurfaceHolder.Callback{

    public static String CallBackID = "";
    /**
     * Base name for saved photos; null or empty falls back to "Photo" in onPictureTaken.
     */
    public static String DefaultCameraFileName = "";

    public static String AttachmentsDirectory = "";
    /**
     * Counts photos written by this instance only, and decides the result code when Done is
     * pressed.
     */
    int PhotoCount = 0;

    /**
     * Holds bare file names, not paths, of saved photos; nothing here clears it, so its size,
     * which is the on-screen count, includes names kept from earlier instances in the same
     * process.
     */
    public static ArrayList<String> PhotoFileNames = new ArrayList<>();

    /**
     * Created in onResume and released in onPause, so it is valid only while the activity is
     * resumed; onPictureTaken plays it.
     */
    MediaActionSound sound;
    RapidBitmap bitmap = new RapidBitmap();


    public static final String EXTRA_CAMERA_DATA = "camera_data";
    public static final int REQUEST_CODE = 49356;

    private static final String KEY_IS_CAPTURING = "is_capturing";
    private static final String KEY_TOGGLE_LIGHT = "KEY_TOGGLE_LIGHT_RC";

    /**
     * Static, so the flash choice carries over to the next instance; surfaceChanged and
     * SetFlashMode apply it to the camera.
     */
    public static Boolean FlashEnabled = false;

    private SurfaceView mCameraPreview;
    private Button mCaptureImageButton;

    /**
     * Null whenever no camera is held; code that can run after a release, such as the delayed
     * focus and the picture callback, checks it first.
     */
    private Camera mCamera;
    Button torchButton;

    private View.OnClickListener mCaptureImageButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TakePhoto();
         }
    };

    private View.OnClickListener mRecaptureImageButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setupImageCapture();
        }
    };

    private void TakePhoto_old(){
        if(!mCaptureImageButton.isEnabled()){
            return;
        }

        Boolean AutoFocusEnabled = false;

        mCaptureImageButton.setEnabled(false);
        mCaptureImageButton.setVisibility(View.GONE);

        if(AutoFocusEnabled)
        {             mCamera.autoFocus(new Camera.AutoFocusCallback()
            {
                @Override
                public void onAutoFocus(boolean b, Camera camera)
                {
                    try {
                        mCamera.takePicture(null, null, RapidCamera.this);
                    }
                    catch (Exception ex)
                    {
                        mCaptureImageButton.setVisibility(View.VISIBLE);
                        mCaptureImageButton.setEnabled(true);
                    }
                }
            });
        }
        else
        {
                try {
                    mCamera.takePicture(null, null, this);
                }
                catch (Exception ex)
                {
                    mCaptureImageButton.setVisibility(View.VISIBLE);
                    mCaptureImageButton.setEnabled(true);
                }
        }
    }

    /**
     * Disabling and hiding the button is the guard against a second shot: the early return ignores
     * taps or key presses until onPictureTaken or a failure restores it.
     */
    private void TakePhoto() {
        if (!mCaptureImageButton.isEnabled()) {
            return;
        }
        mCaptureImageButton.setEnabled(false);
        mCaptureImageButton.setVisibility(View.GONE);

        // The picture is taken whether or not focusing succeeded. An exception from takePicture,
        // from focusing or from the parameters restores the button.
        final Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                try {
                    mCamera.takePicture(null, null, RapidCamera.this);
                } catch (Exception ex) {
                    mCaptureImageButton.setVisibility(View.VISIBLE);
                    mCaptureImageButton.setEnabled(true);
                }
            }
        };



        try {
            Camera.Parameters params = mCamera.getParameters();
            // In continuous-picture mode, focusing is cancelled and switched to single autofocus
            // where the device supports it. Otherwise the mode stays unchanged, and autoFocus
            // still runs 100 ms later through a Handler on the calling thread's looper.
            if (params.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                mCamera.cancelAutoFocus();
                List <String> supportedModes = params.getSupportedFocusModes();
                if (supportedModes != null && supportedModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    mCamera.setParameters(params);
                }


                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The camera is gone if the screen paused in the meantime; onResume then
                        // restores the button.
                        if (mCamera != null) {
                            mCamera.autoFocus(mAutoFocusCallback);
                        }
                    }
                },100);
            }
            else
            {
                // Any other focus mode autofocuses at once; in both paths the callback then calls
                // takePicture.
                mCamera.autoFocus(mAutoFocusCallback);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            mCaptureImageButton.setVisibility(View.VISIBLE);
            mCaptureImageButton.setEnabled(true);
        }
    }

    private View.OnClickListener mDoneButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if(mCamera != null){
                mCamera.release();
                mCamera = null;
            }

            // Only photos written by this instance count: two saved shots then Done gives
            // RESULT_OK, and none gives RESULT_CANCELED, even if PhotoFileNames still holds older
            // names.
            setResult(PhotoCount > 0 ? RESULT_OK : RESULT_CANCELED);
            finish();
        }
    };

    /**
     * Wires the buttons and labels the flash button from the static flag; the camera itself is not
     * opened here but in surfaceChanged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rapid_camera);

        mCameraPreview = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder holder = mCameraPreview.getHolder();
        holder.addCallback(this);
        // deprecated setting, but required on Android versions prior to 3.0
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        mCaptureImageButton = (Button) findViewById(R.id.capture_image_button);
        mCaptureImageButton.setOnClickListener(mCaptureImageButtonClickListener);

        Button doneButton = (Button) findViewById(R.id.capture_finish_button);
        doneButton.setOnClickListener(mDoneButtonClickListener);


        torchButton = (Button) findViewById(R.id.capture_torch_button);
        // Flips the shared flag. With no open camera, SetFlashMode returns early, so the button
        // text stays stale until surfaceChanged relabels it.
        torchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view){
                if (FlashEnabled)
                    FlashEnabled = false;
                else
                    FlashEnabled = true;

                SetFlashMode();
            }
        });

        if (FlashEnabled)
            torchButton.setText("FLASH ON");
        else
            torchButton.setText("FLASH OFF");
    }

    /**
     * Applies the same flash rule as surfaceChanged: a mode is set only if the camera lists it,
     * otherwise the parameters are written back unchanged.
     */
    private void SetFlashMode() {
        if (mCamera == null) {
            return;
        }

        Camera.Parameters parameters = mCamera.getParameters();

        if (FlashEnabled)
        {
            torchButton.setText("FLASH ON");
            if (findSettableValue(parameters.getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_ON) != null)
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
        } else
        {
            torchButton.setText("FLASH OFF");
            if (findSettableValue(parameters.getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_OFF) != null)
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }

        mCamera.setParameters(parameters);
    }

    /**
     * Returns the first desired value, in argument order, that the supported collection contains.
     * It returns null when the collection is null or nothing matches; for example, supported [off,
     * auto] with desired on gives null.
     */
    private static String findSettableValue(Collection<String> supportedValues, String... desiredValues) {
        String result = null;
        if (supportedValues != null) {
            for (String desiredValue : desiredValues) {
                if (supportedValues.contains(desiredValue)) {
                    result = desiredValue;
                    break;
                }
            }
        }
        return result;
    }


    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // onPause released both, so the camera reopens at the next surfaceChanged.
        mCameraPreview.getHolder().addCallback(this);
        sound = new MediaActionSound();
        // A shot still in flight when onPause released the camera is lost, so the button is back.
        mCaptureImageButton.setVisibility(View.VISIBLE);
        mCaptureImageButton.setEnabled(true);


    }

    /**
     * onPause has normally already released and nulled the camera, so this release only acts if
     * one is still held at stop.
     */
    @Override
    protected void onStop() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
        // Call the superclass implementation
        super.onStop();
    }

    @Override
    protected void onPause() {
        // The camera is released on pause so other apps can open it. The surface callback is
        // removed until onResume adds it again.
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }

        SurfaceHolder holder = mCameraPreview.getHolder();
        holder.removeCallback(this);
        // The callback is removed first so that surfaceChanged cannot reopen the camera while
        // paused.
        Surface surface = holder.getSurface();
        if (surface != null){
            surface.release();
        }

        // The shutter sound is released here, and onResume makes a new one.
        sound.release();
        // Call the superclass implementation
        super.onPause();
    }

    /**
     * Called with the JPEG bytes once takePicture completes; all view updates are posted to the UI
     * thread at the end.
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        String CameraFileName = DefaultCameraFileName;
        int PhotoNumber = 0;
        File CameraFile;
        boolean FileExists = false;

        if(CameraFileName == null) {
            CameraFileName = "";
        }

        if(CameraFileName.isEmpty()){
            CameraFileName = "Photo";
        }

        // find the first free file name: Photo.jpg, Photo1.jpg, Photo2.jpg, ...
        do {
            if (PhotoNumber == 0)
                CameraFile = new File(Paths.Attachments(this), CameraFileName + ".jpg");
            else
                CameraFile = new File(Paths.Attachments(this), CameraFileName + PhotoNumber + ".jpg");

            PhotoNumber++;
        } while (CameraFile.exists() == true);

        // A failed write is logged, and the photo is then neither compressed nor counted.
        boolean Saved = false;
        try (FileOutputStream fos = new FileOutputStream(CameraFile.toString())) {
            fos.write(data, 0, data.length);
            fos.close();
            Saved = true;
        } catch (IOException e){
            e.printStackTrace();
        }

        // The EXIF is read from the file just written; if reading fails, exif stays null and both
        // orientation values below remain 0.
        ExifInterface exif = null;
        try
        {
            exif = new ExifInterface(CameraFile.toString());
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }

        int imageOrientation = 0;
        int finalRotation = 0;

        // Only the four rotation tags map to degrees, e.g. ORIENTATION_ROTATE_90 gives 90. Other
        // tags, such as flips, leave finalRotation at 0 while imageOrientation keeps the raw tag,
        // and CompressFile receives both.
        if(exif != null) {
            imageOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (imageOrientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    finalRotation = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    finalRotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    finalRotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    finalRotation = 270;
                    break;
            }
        }

        // Only a fully written file is compressed, listed and counted, so a failed write adds no
        // name and leaves PhotoCount unchanged.
        if (Saved) {
            bitmap.CompressFile(this, CameraFile, finalRotation, imageOrientation);

            PhotoFileNames.add(CameraFile.getName());
            PhotoCount++;
        }

        // The button comes back even after a failed write so the user can try again; the preview
        // is restarted because it stops after takePicture.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                mCaptureImageButton.setVisibility(View.VISIBLE);
                mCaptureImageButton.setEnabled(true);

                TextView oTextPhotos = (TextView) findViewById(R.id.cameraText);
                oTextPhotos.setText(String.valueOf(PhotoFileNames.size()) + " Photo(s) Taken");

                sound.play(MediaActionSound.SHUTTER_CLICK);

                if(mCamera != null)
                    mCamera.startPreview();
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    /**
     * Each surface change closes any open camera and opens a fresh one, so every size or format
     * change reapplies all settings from scratch.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        if(holder.getSurface() == null) {
            return;
        }

        if(mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }

        if(mCamera == null){
            try {
                mCamera = Camera.open();
            } catch (Exception e) {
                Toast.makeText(RapidCamera.this, "Unable to open camera.", Toast.LENGTH_LONG).show();
            }
        }

        // Camera.open returns null on a device with no back-facing camera, so this check covers
        // that case as well as an open that threw.
        if (mCamera == null) {
            return;
        }

        Camera.Parameters parameters = mCamera.getParameters();

        if (FlashEnabled)
        {
            torchButton.setText("FLASH ON");
            if (findSettableValue(parameters.getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_ON) != null)
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
        } else
        {
            torchButton.setText("FLASH OFF");
            if (findSettableValue(parameters.getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_OFF) != null)
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }


        TextView oTextPhotos = (TextView) findViewById(R.id.cameraText);
        oTextPhotos.setText(String.valueOf(PhotoFileNames.size()) + " Photo(s) Taken");


        // Maps display rotation to the degrees used for both the preview and the JPEG rotation:
        // ROTATION_0 gives 90, ROTATION_90 gives 0, ROTATION_180 gives 270 and ROTATION_270 gives
        // 180. An upright phone therefore gets 90.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 90;
                parameters.set("orientation", "portrait");
                break;
            case Surface.ROTATION_90:
                degrees = 0;
                parameters.set("orientation", "landscape");
                break;
            case Surface.ROTATION_180:
                degrees = 270;
                parameters.set("orientation", "portrait");
                break;
             case Surface.ROTATION_270:
                degrees = 180;
                parameters.set("orientation", "landscape");
                break;
        }

        mCamera.setDisplayOrientation(degrees);
        parameters.setRotation(degrees);


        // Takes whichever of 2048x1152 or 2592x1944 comes first in the supported list: [2592x1944,
        // 2048x1152] picks 2592x1944. If neither is listed, the camera keeps its current picture
        // size.
        List<Camera.Size> supportedPictureSizes = parameters.getSupportedPictureSizes();

        // use the first supported size of the two preferred ones
        for(Camera.Size size : supportedPictureSizes){
            if(size.width == 2048 && size.height == 1152)
            {
                parameters.setPictureSize(size.width, size.height);
                break;
            }
            if(size.width == 2592 && size.height == 1944)
            {
                parameters.setPictureSize(size.width, size.height);
                break;
            }
        }


        // Flash, rotation and size all go to the camera in this single call, before the preview
        // starts.
        mCamera.setParameters(parameters);

        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (Exception e) {
            Toast.makeText(RapidCamera.this, "Unable to start camera preview.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Removing the callback means no further surfaceChanged reaches this activity until onResume
     * adds it back.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Surface surface = holder.getSurface();
        if (surface != null){
            surface.release();
        }
        holder.removeCallback(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newconfig) {
        super.onConfigurationChanged(newconfig);
    }


    /**
     * Shows the preview, restores the capture button's label and listener, and reapplies the flash
     * setting to an open camera.
     */
    private void setupImageCapture() {
        mCameraPreview.setVisibility(View.VISIBLE);
        mCaptureImageButton.setText("Take Picture");
        mCaptureImageButton.setOnClickListener(mCaptureImageButtonClickListener);
        SetFlashMode();
    }


    /**
     * Key code 1015 triggers a shot through the same guarded TakePhoto path as the button. True is
     * returned for every key without calling super, so the default key handling never runs for any
     * key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
         if (keyCode == 1015)        {
             TakePhoto();
         }

        return true;
    }

}
