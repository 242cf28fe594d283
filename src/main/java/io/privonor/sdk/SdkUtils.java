/*
 * Static helpers of the SDK: device and network facts sent with requests, usage-access checks,
 * ISO-8601 dates, partner-app and reward bookkeeping for the offerwall page, the steps around the
 * init call, and the bundle directory shared by the download and the unzipper.
 */
package io.privonor.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.os.ConfigurationCompat;
import androidx.work.ExistingWorkPolicy;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.Closeable;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.UUID;

public final class SdkUtils {

    private static final String[] DATE_FORMATS = {"yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX"};

    /** The directory the offerwall bundle is downloaded to and unzipped in. */
    public static final class JSBundle {
        public static String getDirectory(Context context) {
            File directory = new File(context.getFilesDir(), "privonor_bundle");
            directory.mkdirs();
            return directory.getAbsolutePath();
        }
    }

    public static String getLogTag() {
        return "Privonor";
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean equalsNullSafe(String a, String b) {
        return Objects.equals(a, b);
    }

    public static int compareLongs(long a, long b) {
        return Long.compare(a, b);
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static String formatDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMATS[0], Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** Reads an ISO-8601 time, with or without fractions and zone offset; null when unreadable. */
    public static Date parseDate(String text) {
        if (isNullOrEmpty(text)) {
            return null;
        }
        for (String pattern : DATE_FORMATS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(text);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    public static String hashDeviceId(String deviceId) {
        try {
            return HashUtils.toHex(MessageDigest.getInstance("SHA-256").digest(deviceId.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A stable bucket 0-99 per device, for server-side test groups. */
    public static int getTestGroup(String deviceId) {
        return (deviceId.hashCode() & 0x7fffffff) % 100;
    }

    public static Point getDisplaySize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static long getAppVersionCode(Context context) {
        try {
            return PackageInfoCompat.getLongVersionCode(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static int getTargetSdkVersion(Context context) {
        return context.getApplicationInfo().targetSdkVersion;
    }

    public static String getAppName(Context context) {
        return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
    }

    public static String getDeviceType(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? "tablet" : "phone";
    }

    public static String getDeviceDetails(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + "), Android " + Build.VERSION.RELEASE
                + ", " + getDeviceType(context);
    }

    /** True on a rooted device: test-keys build or an su binary on a usual path. */
    public static boolean isRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"}) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static String getLocale(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return ConfigurationCompat.getLocales(configuration).get(0).toString();
    }

    public static String getCountryCode(Context context) {
        String country = getSimCountry(context);
        if (isNullOrEmpty(country)) {
            country = ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0).getCountry();
        }
        return country.toUpperCase(Locale.US);
    }

    public static String getIntegrationType(Context context) {
        return isNullOrEmpty(SdkSource.getWrapperName(context)) ? "native" : "wrapper";
    }

    public static String getNetworkConnectionType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return "none";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : info.getType() == ConnectivityManager.TYPE_MOBILE ? "mobile" : "other";
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getNetworkOperator(Context context) {
        return telephony(context) != null ? telephony(context).getNetworkOperatorName() : null;
    }

    public static String getNetworkCountry(Context context) {
        return telephony(context) != null ? telephony(context).getNetworkCountryIso() : null;
    }

    public static String getSimCountry(Context context) {
        return telephony(context) != null ? telephony(context).getSimCountryIso() : null;
    }

    public static String getSimOperator(Context context) {
        return telephony(context) != null ? telephony(context).getSimOperatorName() : null;
    }

    public static String getPhoneType(Context context) {
        int type = telephony(context) != null ? telephony(context).getPhoneType() : TelephonyManager.PHONE_TYPE_NONE;
        return type == TelephonyManager.PHONE_TYPE_GSM ? "gsm" : type == TelephonyManager.PHONE_TYPE_CDMA ? "cdma"
                : type == TelephonyManager.PHONE_TYPE_SIP ? "sip" : "none";
    }

    /** The OS usage-access grant (AppOps GET_USAGE_STATS) for this app. */
    public static boolean isUsagePermissionGranted(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOps != null && appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    /** A user who limits ad tracking counts as opted out of the full app list. */
    public static boolean isOptedOut(Context context) {
        return SharedPreferencesProvider.getBoolean(context, "ilate", false);
    }

    /** A partner app counts for usage only while it is installed. */
    public static boolean isExcluded(Boolean installed) {
        return installed == null || !installed;
    }

    public static boolean isOwnAppActive(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null || manager.getRunningAppProcesses() == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.pid == Process.myPid()) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /** Milliseconds of the log spent after lastRewardTime. */
    public static long calculateUsage(SortedSet<AppActivityLogEntry> log, long lastRewardTime) {
        long usage = 0;
        for (AppActivityLogEntry entry : log) {
            usage += Math.max(0, entry.getStop() - Math.max(entry.getStart(), lastRewardTime));
        }
        return usage;
    }

    public static boolean isEngaged(Context context, PartnerApp app) {
        return app.getUsage() > 0 || app.getLastRewardTime() > 0;
    }

    /** Seconds of use of a partner app, as AppUsageTracker counts them: its usage (ms) plus its log after lastRewardTime. */
    private static long usageSeconds(Context context, String packageName) {
        PartnerApp app = AppListStore.getPartnerApp(context, packageName);
        return ((app != null ? app.getUsage() : 0) + calculateUsage(AppListStore.getAppActivityLog(context, packageName),
                app != null ? app.getLastRewardTime() : 0)) / 1000L;
    }

    /** The level reached by the app's usage, 0 before the first one. */
    public static int getCurrentRewardLevel(Context context, String packageName) {
        RewardEntry reward = AppListStore.getRewardForUsage(context, packageName, usageSeconds(context, packageName));
        return reward != null ? reward.getLevel() : 0;
    }

    /** Milliseconds of use still needed for the next reward level, -1 when none is left. */
    public static long getRemainingTimeUntilNextReward(Context context, String packageName) {
        long used = usageSeconds(context, packageName);
        long next = -1;
        for (RewardEntry reward : AppListStore.getRewardEntries(context, packageName)) {
            if (reward.getSeconds() > used && (next < 0 || reward.getSeconds() < next)) {
                next = reward.getSeconds();
            }
        }
        return next < 0 ? -1 : (next - used) * 1000L;
    }

    public static boolean shouldShowRewardNotification(Context context) {
        return SharedPreferencesProvider.getBoolean(context, "config_RewardNotification", false)
                && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /** Opens the app, or its store page when it has no launcher activity. */
    public static void launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Stores the offerwall's partner apps, keeping install and usage state of those already stored. */
    public static void storePartnerApps(Context context, List<PrivonorPartnerApp> apps) {
        List<PartnerApp> stored = new ArrayList<>();
        for (PrivonorPartnerApp app : apps) {
            stored.add(app.toPartnerApp(AppListStore.getPartnerApp(context, app.getPackageName())));
        }
        AppListStore.savePartnerApps(context, stored);
    }

    /** The page's partner apps as a JSON array; entries that cannot be read are skipped. */
    public static void savePartnerApps(Context context, JSONArray array) {
        List<PrivonorPartnerApp> apps = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {
                apps.add(PrivonorPartnerApp.fromJson(array.getJSONObject(i)));
            } catch (JSONException e) {
                PrivonorLogger.warnWithThrowable(getLogTag(), "Skipping partner app " + array.opt(i), e);
            }
        }
        storePartnerApps(context, apps);
    }

    /** Stores an installed partner app with its reward levels and its highest level. */
    public static void saveRewardConfigs(Context context, PrivonorPartnerApp app) {
        storePartnerApps(context, java.util.Collections.singletonList(app));
        int maxLevel = -1;
        for (RewardEntry reward : app.getRewards()) {
            maxLevel = Math.max(maxLevel, reward.getLevel());
        }
        AppListStore.saveRewardEntries(context, app.getRewards());
        if (maxLevel > -1) {
            AppListStore.saveMaxRewardLevel(context, app.getPackageName(), maxLevel);
        }
    }

    /** Makes sure the identity BackendApi needs is stored: device id (c) and session id (aj). */
    public static void prepareInit(Context context) {
        SharedPreferencesProvider.PrefReader reader = SharedPreferencesProvider.readValues(context,
                new SharedPreferencesProvider.PrefSpec("c", "string"),
                new SharedPreferencesProvider.PrefSpec("aj", "string"));
        SharedPreferencesProvider.PrefEditor editor = new SharedPreferencesProvider.PrefEditor();
        if (StringUtil.anyBlank(reader.getString("c", null)) || "error_reading".equals(reader.getString("c", null))) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            editor.putString("c", !StringUtil.anyBlank(androidId) ? androidId : UUID.randomUUID().toString());
        }
        if (StringUtil.anyBlank(reader.getString("aj", null))) {
            editor.putString("aj", UUID.randomUUID().toString());
        }
        editor.save(context);
    }

    /** Writes out the values the init reply stored before the listeners hear of the result. */
    public static void finishInit(Context context) {
        new SharedPreferencesProvider.PrefEditor().save(context);
    }

    /** Starts the background work the startup tasks rely on: the idle-device worker. */
    public static void prepareStartup(Context context) {
        IdleDeviceScheduler.startIdleDeviceWorker(context, ExistingWorkPolicy.KEEP);
    }

    /**
     * Records the user's acceptance of the terms (i, j, k; the version is the server's
     * config_TermsVersion) and sends it to the backend with a new init.
     */
    public static void acceptTermsOfService(Context context, PrivonorParams params, ResultCallback callback) {
        new SharedPreferencesProvider.PrefEditor().putBoolean("i", true)
                .putString("j", formatDate(System.currentTimeMillis()))
                .putInt("k", SharedPreferencesProvider.getInt(context, "config_TermsVersion", 1))
                .save(context);
        sendInit(context, params, callback);
    }

    /** Tells the backend, with a new init, that usage access is now granted. */
    public static void saveUsagePermissionAllowed(Context context, PrivonorParams params, ResultCallback callback) {
        sendInit(context, params, callback);
    }

    private static void sendInit(Context context, PrivonorParams params, ResultCallback callback) {
        try {
            Privonor.Options options = new Privonor.Options();
            options.setParams(params);
            prepareInit(context);
            BackendApi.getInstance(context).sendInit(context, options, false, false, false);
            if (callback != null) {
                callback.onResult(true, null);
            }
        } catch (Exception e) {
            PrivonorLogger.warnWithThrowable(getLogTag(), "Could not send init", e);
            if (callback != null) {
                callback.onResult(false, e);
            }
        }
    }
}
