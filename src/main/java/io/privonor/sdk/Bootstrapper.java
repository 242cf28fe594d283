/*
 * Startup step after init: starts the app activity tracking, sends the installed app list and loads
 * the user's installed partner apps and their reward levels into the device database
 * (PreInstalledCampaignsHandler). A refused or failed load is logged, so the other startup tasks
 * still run.
 */
package io.privonor.sdk;

import android.content.Context;

public final class Bootstrapper {

    public static void start(Context context) {
        Context appContext = context.getApplicationContext();
        BaseAppTrackingSetup.startAppActivityTracking(appContext);
        PrivonorPackageInstallReceiver.syncInstalledApps(appContext, null);
        try {
            BackendApi.getInstance(context).fetchCampaigns(context, null, false, true,
                    new PreInstalledCampaignsHandler(null, context, appContext));
        } catch (Exception e) {
            PrivonorLogger.warnWithThrowable("Privonor", "Could not load the partner apps", e);
        }
    }
}
