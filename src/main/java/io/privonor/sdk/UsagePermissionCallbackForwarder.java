/*
 * Passes the outcome of saving the usage-access grant on to the UsagePermissionTask's callback:
 * accepted on success, otherwise an error carrying the cause.
 */
package io.privonor.sdk;

public final class UsagePermissionCallbackForwarder implements ResultCallback {

    public final UsagePermissionTask task;

    public UsagePermissionCallbackForwarder(UsagePermissionTask task) {
        this.task = task;
    }

    @Override
    public void onResult(boolean success, Object result) {
        if (success) {
            task.callback.onUsagePermissionAccepted();
        } else {
            task.callback.onUsagePermissionError(result instanceof Throwable
                    ? new PrivonorException("could not save usage permission allowed state", (Throwable) result)
                    : new PrivonorException("could not save usage permission allowed state"));
        }
    }
}
