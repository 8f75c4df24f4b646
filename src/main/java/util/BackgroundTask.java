package util;

import android.os.AsyncTask;

/**
 * Work off the UI thread with its result handed back on it; Status is AsyncTask's
 * (PENDING, RUNNING, FINISHED).
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
