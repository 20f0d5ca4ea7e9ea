/*
 * Base activity that keeps the app in front while Locked is true: each time it pauses, it moves
 * its own task back to the front. Lock sends the home intent and sets Locked. Unlock clears this
 * package's preferred-activity defaults and Locked, and Quit unlocks and then ends the process.
 * InstallUpdate unlocks so the package installer can take the foreground, and locks again if the
 * update file is missing or the launch fails.
 */
package uk.co.sellevex.omnipostone;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class KioskActivity extends AppCompatActivity {

    private boolean Locked = true;


    public void InstallUpdate() {
        // Unlocked first so that onPause does not pull the app back over the installer.
        Locked = false;

        try {
            Log.d("InstallAPKUpdate", "Starting Install");

            File APKFile = new File(Environment.getExternalStorageDirectory() + "/download/", "update.apk");

            Log.d("InstallAPKUpdate", APKFile.toString());

            if (APKFile.exists()) {
                Uri uri = Uri.fromFile(APKFile);
                Log.d("InstallAPKUpdate", uri.toString());

                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(uri, "application/vnd.android.package-archive");
                install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Log.d("InstallAPKUpdate", "Activity Started");

                startActivity(install);

            } else {
                Lock();
            }
        } catch (Exception e) {
            Log.d("InstallAPKUpdate", "Install Failed");
            e.printStackTrace();
            Lock();
        }
    }

    public void Lock() {
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        Locked = true;
    }

    public void Unlock() {
        // Clears any default choices this package holds for intents.
        getPackageManager().clearPackagePreferredActivities(getPackageName());
        Locked = false;
    }

    public void Quit() {
        Unlock();
        System.exit(0);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Acts only while locked, so after Unlock, or during InstallUpdate, the app can be left
        // normally.
        if (Locked) {
            ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.moveTaskToFront(getTaskId(), 0);
        }
    }
}
