/*
 * Runs a subclass's runTask on the AsyncTask background thread, renaming the thread to nimbly-
 * plus the task name, and turns any exception into a fatal error report with a null result.
 */
package io.privonor.sdk;

import android.content.Context;
import android.os.AsyncTask;

public abstract class NamedAsyncTask<R> extends AsyncTask<Context, Void, R> {
    public final String taskName;

    public NamedAsyncTask(String taskName) {
        this.taskName = taskName;
    }

    @Override
    public R doInBackground(final Context... params) {
        R result = null;
        try {
            Thread.currentThread().setName("nimbly-" + this.taskName);
            // Only the first Context passed to execute is used; executing with none throws inside
            // the try and is reported like any other failure.
            result = runTask(params[0]);
        } catch (Exception e) {
            ErrorReport
                    .create("uncaught-exception")
                    .setMessage("Uncaught exception in Async Task '" + taskName + "'.")
                    .setSeverity(Severity.FATAL)
                    .setThrowable(e)
                    .send();
        }
        return result;
    }

    public abstract R runTask(Context context);
}
