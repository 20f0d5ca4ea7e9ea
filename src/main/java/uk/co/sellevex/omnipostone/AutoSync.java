/*
 * Uploads each file in the transactions folder to the configured service, one file at a time,
 * whenever the activity resumes. RunAutoSync starts a background thread that calls UploadFile for
 * a file and then waits until that upload's callback moves AutoSyncState off 1. A value of 3 stops
 * the pass. IsAutoSyncAlive stops a second resume from starting another thread while one is still
 * running.
 */
package uk.co.sellevex.omnipostone;

import android.os.SystemClock;
import android.util.Log;

import java.io.File;

public class AutoSync extends ScanIntentActivity {
    /**
     * Set for the life of the worker thread and cleared in its finally block, so a resume after
     * the pass ends starts a fresh one.
     */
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

    /**
     * Uploads the pending transaction files one at a time in the background. AutoSyncState is 1
     * while an upload is under way, 2 once its turn is over and 3 when it failed, which ends the
     * run.
     */
    private void RunAutoSync() {
        if (IsAutoSyncAlive) {
            return;
        }
        IsAutoSyncAlive = true;
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The file list is taken once, at the start; files added during the pass wait
                    // for the next resume.
                    for (File TransactionFile : GetTransactionFiles()) {
                        AutoSyncState = 1;
                        UploadFile(TransactionFile);
                        // Checks every 100 ms on the worker thread. State 1 is left only through
                        // UploadFile: at once for a missing file, or later from the upload
                        // callback.
                        while (AutoSyncState == 1) {
                            Wait(100);
                        }
                        if (AutoSyncState == 3) {
                            break;
                        }
                    }
                } finally {
                    IsAutoSyncAlive = false;
                }
            }
        }).start();
    }

    public File[] GetTransactionFiles() {
        // When the service URL is blank, nothing is listed and the sync loop runs zero times.
        if (!MainActivity.GetServiceURL(this).equalsIgnoreCase("")) {
            try {
                String TranPath = Paths.Root(this) + "/transactions/";
                File F = new File(TranPath);
                // The folder is created first so that listFiles has a directory to read.
                F.mkdirs();
                return F.listFiles();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return (new File[]{});
    }

    public void UploadFile(final File TransactionFile) {
        if (!TransactionFile.exists()) {
            // A file removed since the list was taken counts as done; otherwise the state would
            // stay 1 and the wait loop would never exit.
            AutoSyncState = 2;
            return;
        }

        new WebConnect() {
            @Override
            protected void onPostExecute(String Error) {
                if (Error == null) {
                    // Only a successful upload deletes the local file; after an error the file
                    // stays for a later pass.
                    TransactionFile.delete();
                    ReduceFilesPending();
                    AutoSyncState = 2;
                } else {
                    Log.d("AutoSync", TransactionFile.getName() + ": " + Error);
                    AutoSyncState = 3;
                }
            }
        }.UploadFile(this, MainActivity.GetServiceURL(this), TransactionFile);
    }

    public void ReduceFilesPending() {
        Log.d("AutoSync", GetTransactionFiles().length + " file(s) pending");
    }

}
