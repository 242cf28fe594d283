/*
 * Forwards the outcome of a usage permission request to UsagePermissionManager.requestUsageAccess:
 * true on acceptance, and false after logging an error.
 */
package io.privonor.sdk;

/**
 * An implementation of {@link PrivonorUsageManagerCallback} which passes the result of the usage permission request on
 */
public class UsagePermissionCallback implements PrivonorUsageManagerCallback {

    public final PrivonorActivity activity;

    public UsagePermissionCallback(ActivityNotifier notifier, PrivonorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onUsagePermissionAccepted() {
        UsagePermissionManager.requestUsageAccess(activity, true);
    }

    @Override
    public void onUsagePermissionError(PrivonorException error) {
        PrivonorLogger.warnWithThrowable(
                "PrivonorJSI",
                "An error occurred while requesting the usage permission: " +
                        error.getMessage(),
                error);
        // An error is passed on the same way as a refusal.
        UsagePermissionManager.requestUsageAccess(activity, false);
    }
}
