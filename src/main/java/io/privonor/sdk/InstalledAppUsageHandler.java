/*
 * Handles the reply to an app usage request. It copies the seconds from the response's "AppUsages"
 * map onto partner apps already in AppListStore, saves them and sets the "an" preference. A 404
 * also sets "an", while other errors go to the base handler.
 */
package io.privonor.sdk;

import android.content.Context;


import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * A {@link BackendRequest} which stores the usages of previously installed apps for the matching partner apps.
 */

public class InstalledAppUsageHandler extends BackendRequest {

    public final Context context;

    public InstalledAppUsageHandler(ResultCallback requester, Context context, Context appContext) {
        super(context);
        // Preference and store calls use appContext, not the context given to the base class.
        this.context = appContext;
    }

    @Override
    public void onResponse(JSONObject response) {
        PrivonorLogger.debug(SdkUtils.getLogTag(), "JSONObject " + response);
        JSONObject appUsages = response.optJSONObject("AppUsages");
        // Without "AppUsages", nothing is saved and "an" stays unset.
        if (appUsages == null) {
            return;
        }
        ArrayList<PartnerApp> partnerApps = new ArrayList<>(appUsages.length());
        for (Iterator<String> i = appUsages.keys(); i.hasNext(); ) {
            String appId = i.next();
            // optLong yields 0 for a value that is not a number.
            long seconds = appUsages.optLong(appId);
            PartnerApp partnerApp = AppListStore.getPartnerApp(context, appId);
            // Ids that are not already stored as partner apps are skipped; no new entries are
            // created.
            if (partnerApp == null) {
                continue;
            }
            partnerApp.setUsage(seconds);
            partnerApps.add(partnerApp);
        }

        AppListStore.savePartnerApps(context, partnerApps);
        new SharedPreferencesProvider.PrefEditor()
                .putBoolean("an", true)
                .apply(context);

        PrivonorLogger.debug(SdkUtils.getLogTag(), "Requested data for previously installed apps");
    }

    @Override
    public void onError(HttpError backendError) {
        // A 404 is treated as a finished request with no usage data, so "an" is set just as on
        // success.
        if (backendError.code == HttpURLConnection.HTTP_NOT_FOUND) {
            PrivonorLogger.warnWithThrowable(SdkUtils.getLogTag(),
                    "No usages for this user", backendError);
            new SharedPreferencesProvider.PrefEditor()
                    .putBoolean("an", true)
                    .apply(context);
            return;
        }
        super.onError(backendError);
    }
}
