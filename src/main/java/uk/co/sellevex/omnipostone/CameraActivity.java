/*
 * Launches the system camera to save a photo into the attachments folder under CameraFileName,
 * then finishes with whatever result code the camera returned. CameraFileName must be set before
 * this activity starts. LastCameraFile is cleared on create and then set to the target name before
 * the photo is taken.
 */
package uk.co.sellevex.omnipostone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

public class CameraActivity extends Activity {
    public static String CallBackID = "";
    public static String CameraFileName = "";
    public static String LastCameraFile = "";
    private File camerafile = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cleared first, so a failure before StartCamera records the name leaves no stale value.
        LastCameraFile = "";
        StartCamera();
    }

    private void Alert(String Message, String Title) {
        AlertDialog.Builder Alert = new AlertDialog.Builder(this);
        Alert.setTitle(Title);
        Alert.setMessage(Message);
        Alert.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        Alert.show();
    }

    private void StartCamera() {
        //Start Camera Activity
        camerafile = new File(Paths.Attachments(this), CameraFileName);

        // Any earlier file with this name is deleted, so the file exists afterwards only if the
        // camera wrote it.
        if (camerafile.exists()) {
            camerafile.delete();
        }

        LastCameraFile = camerafile.getName();

        // The camera app writes through a content URI from this package's ".files" FileProvider;
        // the write grant lets it open that URI.
        Uri outputFileUri = FileProvider.getUriForFile(this, getPackageName() + ".files", camerafile);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        try {
            startActivityForResult(cameraIntent, 1);
        } catch (Exception e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Passes the camera's result code straight back; the photo itself is already at camerafile.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        setResult(resultCode);
        finish();
    }
}
