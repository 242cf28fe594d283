/*
 * Keeps the backend's view of installed partner apps current: registered at startup, it syncs the
 * installed app list whenever a stored partner app is installed or removed. syncInstalledApps sends
 * the device's installed packages (BackendApi.sendInstalledApps) and reports the outcome.
 */
package io.privonor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PrivonorPackageInstallReceiver extends BroadcastReceiver {
    static PrivonorPackageInstallReceiver registered;

    public static synchronized void register(Context context) {
        if (registered != null) {
            return;
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        registered = new PrivonorPackageInstallReceiver();
        context.getApplicationContext().registerReceiver(registered, filter);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        String packageName = intent.getData() != null ? intent.getData().getSchemeSpecificPart() : null;
        if (packageName != null && AppListStore.getPartnerApp(context, packageName) != null) {
            // The upload is network work, so it runs off the main thread.
            final PendingResult pending = goAsync();
            new Thread(() -> {
                try {
                    syncInstalledApps(context, null);
                } finally {
                    pending.finish();
                }
            }, "nimbly-apps").start();
        }
    }

    /** callback (may be null) gets (true, reply JSONObject) or (false, the error). */
    public static void syncInstalledApps(Context context, final ResultCallback callback) {
        try {
            List<PackageUsageInfo> apps = new ArrayList<>();
            for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
                PackageUsageInfo app = new PackageUsageInfo();
                app.fromPackageInfo(info);
                apps.add(app);
            }
            BackendApi.getInstance(context).sendInstalledApps(context, true, apps, false, new BackendRequest(context) {
                @Override
                public void onResponse(JSONObject response) {
                    if (callback != null) {
                        callback.onResult(true, response);
                    }
                }

                @Override
                public void onError(HttpError error) {
                    if (callback != null) {
                        callback.onResult(false, error);
                    }
                }
            });
        } catch (Exception e) {
            PrivonorLogger.logException("PackageInstallReceiver", e);
            if (callback != null) {
                callback.onResult(false, e);
            }
        }
    }
}
