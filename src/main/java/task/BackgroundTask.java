package task;

import android.os.AsyncTask;

/**
 * A job run off the main thread, as AsyncTask runs it. A task gives its work either as
 * doInBackground or as performTask.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @Override
    protected Result doInBackground(Params... params) {
        return performTask(params);
    }

    /** The work of the task, for tasks that do not give doInBackground. */
    public Result performTask(Params... params) {
        return null;
    }
}
