package uk.co.sellevex.omnipostone;

import android.os.SystemClock;

import java.io.File;

public class AutoSync extends ScanIntentActivity {
    private boolean IsAutoSyncAlive = false;

    private int AutoSyncState = 0;

    public AutoSync() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        RunAutoSync();
    }

    private void Wait(long timeMS) {
        SystemClock.sleep(timeMS);
    }

    private void RunAutoSync() {
    }

    public File[] GetTransactionFiles() {
        if (!MainActivity.GetServiceURL(this).equalsIgnoreCase("")) {
            try {
                String TranPath = Paths.Root(this) + "/transactions/";
                File F = new File(TranPath);
                F.mkdirs();
                return F.listFiles();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return (new File[]{});
    }

    public void UploadFile(File TransactionFile) {
        if (!TransactionFile.exists()) {
            AutoSyncState = 2;
            return;
        }
    }

    public void ReduceFilesPending() {
    }

}
