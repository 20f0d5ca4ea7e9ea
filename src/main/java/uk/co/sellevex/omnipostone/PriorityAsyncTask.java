package uk.co.sellevex.omnipostone;

import android.os.AsyncTask;

/**
 * An AsyncTask that names its priority; WebConnect and Push override it.
 */
public abstract class PriorityAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    protected abstract int getPriority();
}
