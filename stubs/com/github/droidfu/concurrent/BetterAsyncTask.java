// Stand-in replacement for droid-fu's BetterAsyncTask (the library is not served): an
// android.os.AsyncTask that hands the caller's Context to its hooks and turns an exception
// thrown in the background into a handleError call on the UI thread.
package com.github.droidfu.concurrent;

import android.content.Context;
import android.os.AsyncTask;

public abstract class BetterAsyncTask<ParameterT, ProgressT, ReturnT>
        extends AsyncTask<ParameterT, ProgressT, ReturnT> {

    private final Context context;
    private Exception error;

    public BetterAsyncTask(Context context) {
        this.context = context;
    }

    /**
     * This stand-in shows no progress dialog of its own, so there is none to switch off.
     */
    public void disableDialog() {
    }

    @Override
    protected final ReturnT doInBackground(ParameterT... params) {
        try {
            return doCheckedInBackground(context, params);
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    protected ReturnT doCheckedInBackground(Context context, ParameterT... params) throws Exception {
        return null;
    }

    @Override
    protected final void onPostExecute(ReturnT result) {
        if (error != null) {
            handleError(context, error);
        } else {
            after(context, result);
        }
    }

    protected abstract void after(Context context, ReturnT result);

    protected abstract void handleError(Context context, Exception error);
}
