// Stand-in for the plate-reading SDK's licence server, which can't be had here: it always
// refuses, and no key is made.
package com.talvaren.talvarenANPRsdkPro;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

public class TalvarenLicenseServer extends AsyncTask<Void, Void, Boolean> {
    private final Activity activity;

    public TalvarenLicenseServer(Activity activity, Handler handler) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return false;
    }

    @Override
    protected void onPostExecute(Boolean granted) {
        Toast.makeText(activity, "The licence server refused to issue a key.", Toast.LENGTH_LONG).show();
    }
}
