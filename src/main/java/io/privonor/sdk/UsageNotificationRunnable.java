/*
 * Shows the usage access notification through NotificationHelper with the stored application
 * context, and logs a warning instead of throwing if that fails.
 */
package io.privonor.sdk;

import android.content.Context;

public class UsageNotificationRunnable implements Runnable {

    public final Context context;

    public UsageNotificationRunnable(UsagePermissionManager usagePermissionManager, Context appContext) {
        this.context = appContext;
    }

    @Override
    public void run() {
        try {
            NotificationHelper.showNotification(context);
        } catch (Exception e) {
            PrivonorLogger.warn("Privonor", "Unable to show usage access notification");
        }
    }
}
