/*
 * Opens MainActivity in a new task for each broadcast it receives, unless the AllowBoot preference
 * has been switched off. The preference is kept in its own private preferences file and defaults
 * to true, so a fresh install launches the app automatically.
 */
package uk.co.sellevex.omnipostone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BootReceiver extends BroadcastReceiver {
    public static final int MODE_PRIVATE = 0;
    public static String Settings_Key = "BOOT";

    public static Boolean GetAllowBoot(Context mContext) {
        SharedPreferences SharedPrefs = mContext.getSharedPreferences(Settings_Key, MODE_PRIVATE);
        return SharedPrefs.getBoolean("AllowBoot", true);
    }

    public static void SetAllowBoot(Context mContext, Boolean Value) {
        SharedPreferences sharedp = mContext.getSharedPreferences(Settings_Key, MODE_PRIVATE);
        SharedPreferences.Editor Editor = sharedp.edit();
        Editor.putBoolean("AllowBoot", Value);
        // commit writes synchronously, so the value is stored before the method returns.
        Editor.commit();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!GetAllowBoot(context)) {
            return;
        }
        Intent myIntent = new Intent(context, MainActivity.class);
        // A receiver context has no activity task, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(myIntent);
    }


}
