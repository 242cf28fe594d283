/*
 * Startup step after init: starts the app activity tracking and loads the user's partner apps and
 * their reward levels into the device database (PreInstalledCampaignsHandler). A refused or failed
 * load is logged, so the other startup tasks still run.
 */
package io.privonor.sdk;

import android.content.Context;

public final class Bootstrapper {

    public static void start(Context context) {
        Context appContext = context.getApplicationContext();
        BaseAppTrackingSetup.startAppActivityTracking(appContext);
        try {
            BackendApi.getInstance(context).fetchCampaigns(context, null, false, true,
                    new PreInstalledCampaignsHandler(null, context, appContext));
        } catch (Exception e) {
            PrivonorLogger.warnWithThrowable("Privonor", "Could not load the partner apps", e);
        }
    }
}
