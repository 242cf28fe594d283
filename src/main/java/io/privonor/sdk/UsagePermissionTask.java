/*
 * Saves the usage-permission-allowed state off the main thread and reports a failure to an
 * optional callback.
 */
package io.privonor.sdk;

import android.content.Context;

public class UsagePermissionTask extends NamedAsyncTask<Object> {
    public final PrivonorUsageManagerCallback callback;
    public final PrivonorParams params;

    public UsagePermissionTask(String name, PrivonorUsageManagerCallback callback, PrivonorParams params) {
        super(name);
        this.callback = callback;
        this.params = params;
    }

    @Override
    public Object runTask(Context context) {
        // A forwarder wrapping this task is passed only when a callback exists; with no callback,
        // a failure is swallowed and the task still returns null.
        try {
            if (this.callback == null) {
                SdkUtils.saveUsagePermissionAllowed(context, this.params,null);
            } else {
                SdkUtils.saveUsagePermissionAllowed(context, this.params,new UsagePermissionCallbackForwarder(this));
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onUsagePermissionError(
                        new PrivonorException("could not save usage permission allowed state", e)
                );
            }
        }

        return null;
    }
}
