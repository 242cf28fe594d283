/*
 * The installed-app list sent with a full init: each installed package with its install time,
 * flags and seconds in front over the last day (daily sync) or the last hour, as a JSON array.
 */
package io.privonor.sdk;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppUsageCollector {

    public final List<PackageUsageInfo> apps = new ArrayList<>();

    public void refresh(Context context, boolean dailySync) {
        apps.clear();
        long now = System.currentTimeMillis();
        Map<String, UsageStats> stats = Collections.emptyMap();
        if (SdkUtils.isUsagePermissionGranted(context)) {
            UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            stats = manager.queryAndAggregateUsageStats(now - (dailySync ? 86400000L : 3600000L), now);
        }
        for (PackageInfo packageInfo : context.getPackageManager().getInstalledPackages(0)) {
            PackageUsageInfo info = new PackageUsageInfo();
            info.fromPackageInfo(packageInfo);
            UsageStats usage = stats.get(packageInfo.packageName);
            info.setSecondsSum(usage != null ? usage.getTotalTimeInForeground() / 1000L : 0L);
            apps.add(info);
        }
    }

    public String serializeApps(Context context) throws JSONException {
        JSONArray array = new JSONArray();
        for (PackageUsageInfo app : apps) {
            array.put(new JSONObject()
                    .put("PackageName", app.getPackageName())
                    .put("FirstInstalledAt", SdkUtils.formatDate(app.getFirstInstalledAt()))
                    .put("Flags", app.getFlags())
                    .put("SecondsSum", app.getSecondsSum()));
        }
        return array.toString();
    }
}
