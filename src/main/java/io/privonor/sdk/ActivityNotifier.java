/*
 * Bridges the offerwall web page, which calls in through the WebView JavaScript interface, to the
 * hosting activity and the app. Through it the page reads and writes shared preferences, creates
 * channels and posts notifications, shows toasts and snackbars, records partner-app clicks and
 * hands click actions to the activity. The activity and context are held only weakly. Most entry
 * points resolve them first through getActivity or getContext and return a neutral value when they
 * are gone: null, false, -1, "" or the caller's default. Notifications flow from buildNotification
 * through per-call setup to postNotification. Failures are mostly logged or reported and not
 * thrown back into the page. Configuration getters read keys prefixed with "config_".
 */
package io.privonor.sdk;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.NotificationCompat;

public final class ActivityNotifier {
    /**
     * Held weakly so that this bridge, which the WebView keeps reachable, does not keep a dead
     * activity in memory. Read it only through getActivity, which also filters out finishing and
     * destroyed activities.
     */
    public final WeakReference<PrivonorActivity> activityRef;
    /**
     * Used by methods that only need a Context, such as preferences, the package manager or the
     * notification manager. Unlike the activity, it is returned with no lifecycle check.
     */
    public final WeakReference<Context> contextRef;

    public ActivityNotifier(PrivonorActivity activity, Context context) {
        activityRef = new WeakReference<>(activity);
        contextRef = new WeakReference<>(context);
    }

    /**
     * Returns the activity only while it is usable: null when it has been collected, is finishing,
     * or is destroyed. Any throwable raised during these checks is logged and also yields null, so
     * callers need only test for null.
     */
    public final PrivonorActivity getActivity() {
        try {
            final PrivonorActivity activity = activityRef.get();
            if (activity == null || activity.isFinishing()) {
                return null;
            }
            if (activity.isDestroyed()) {
                return null;
            }
            return activity;
        } catch (Throwable e) {
            PrivonorLogger.error("OfferwallJSI", "Error in retrieving PrivonorActivity", e);
        }
        return null;
    }

    /**
     * Returns whatever the weak reference still holds, which may be null after collection; every
     * failure path also ends in null.
     */
    public final Context getContext() {
        try {
            return contextRef.get();
        } catch (Throwable e) {
            PrivonorLogger.error("OfferwallJSI", "Error in retrieving App Context", e);
        }
        return null;
    }

    /**
     * Posts through NotificationManagerCompat with the activity as the Context, so nothing is
     * posted once the activity is finishing or gone. On success it returns the same id, and
     * notifying again with an id already in use replaces that notification. It returns -1 when the
     * activity is unavailable or notify throws.
     */
    public final int postNotification(int notificationId, final Notification notification) {
        Context context = getActivity();
        if (context == null) {
            return -1;
        }
        try {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(notificationId, notification);
            return notificationId;
        } catch (Throwable e) {
            PrivonorLogger.reportException("Pokemon", e);
        }
        return -1;
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public void acceptTOS(boolean useLegacyProtection) {
        // Same as the six-argument form but with no network, channel, sub-publisher or placement.
        acceptTosLegacy(useLegacyProtection, null, null);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public void acceptTOS(boolean useLegacyProtection, String uaNetwork, String uaChannel) {
        acceptTosLegacy(useLegacyProtection, uaNetwork, uaChannel);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public void acceptTOS(boolean useLegacyProtection, String uaNetwork, String uaChannel,
                          String uaSubPublisherEncrypted, String uaSubPublisherCleartext, String placement) {
        // The params are built before the flag is checked. Only when useLegacyProtection is true
        // are terms of service recorded with them and app activity tracking started, in that
        // order. With false the call has no effect.
        PrivonorParams params = new PrivonorParams.Builder().setUaNetwork(uaNetwork).setUaChannel(uaChannel)
                .setUaSubPublisherCleartext(uaSubPublisherCleartext)
                .setUaSubPublisherEncrypted(uaSubPublisherEncrypted)
                .setPlacement(placement).build();
        if (useLegacyProtection) {
            Context context = getContext();
            if (context != null) {
                SdkUtils.acceptTermsOfService(context, params, null);
                BaseAppTrackingSetup.startAppActivityTracking(context);
            }
        }
    }

    @Deprecated
    public final void acceptTosLegacy(boolean useLegacyProtection, String uaNetwork, String uaChannel) {
        // Carries only network and channel into the params; otherwise it follows the same rule as
        // the public overloads, acting only when useLegacyProtection is true and a context exists.
        PrivonorParams params = new PrivonorParams.Builder().setUaNetwork(uaNetwork).setUaChannel(uaChannel).build();
        if (useLegacyProtection) {
            Context context = getContext();
            if (context != null) {
                SdkUtils.acceptTermsOfService(context, params, null);
                BaseAppTrackingSetup.startAppActivityTracking(context);
            }
        }
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public boolean advanceOffersAvailable() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        boolean advanceOffersAvailable = false;
        // Both flags come from one readValues call, not two separate lookups.
        final SharedPreferencesProvider.PrefReader prefs = SharedPreferencesProvider.readValues(
                context,
                new SharedPreferencesProvider.PrefSpec("bl", "boolean"),
                new SharedPreferencesProvider.PrefSpec("bm", "boolean")
        );
        final boolean isAdvanceOfferWall = prefs.getBoolean("bl", false);
        // The result is true only when "bl" is true and either "bm" is true or AppListStore has at
        // least one pending app. For example, bl=true, bm=false and one pending app gives true.
        // When bl is false the pending list is never consulted.
        if (isAdvanceOfferWall) {
            advanceOffersAvailable = prefs.getBoolean("bm", false) ||
                    !AppListStore.getPendingApps(context).isEmpty();
        }
        return advanceOffersAvailable;
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public boolean advanceOfferwallAvailable() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        // Reports only the "bl" flag: false when it is unset or when no context is available.
        return SharedPreferencesProvider.getBoolean(
                context,
                "bl",
                false);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public void cancelNotification(int id) {
        // Uses the stored context, not the activity, so cancelling still works after the activity
        // has finished, whereas posting does not. Platform errors are reported and swallowed.
        Context context = getContext();
        if (context == null) {
            return;
        }
        try {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.cancel(id);
        } catch (Throwable e) {
            PrivonorLogger.reportException("Pokemon", e);
        }
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public void close() {
        PrivonorActivity activity = getActivity();
        if (activity != null) {
            // Finishing comes first; notifyOfferwallClosed then runs on the same instance, which
            // is already marked finishing.
            activity.finish();
            activity.notifyOfferwallClosed();
        }
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public void createNotificationChannel(String id, String name, String description, int importance,
                                          boolean bypassDnd, String group, String lightColor,
                                          int lockScreenVisibility, boolean showBadge, String vibratePattern) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        try {
            // Below Android O channels do not exist and the call does nothing. Above it, each
            // optional attribute is applied only when given: null strings are skipped and an
            // unparseable light color is logged and left unset.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(id, name, importance);
                if (description != null) {
                    channel.setDescription(description);
                }
                channel.setBypassDnd(bypassDnd);
                if (group != null) {
                    channel.setGroup(group);
                }
                if (lightColor != null) {
                    try {
                        // Color.parseColor accepts forms such as "#FF0000" or "#80FF0000" and a
                        // fixed set of color names. Anything else throws, and that is caught here
                        // so the rest of the channel is still created.
                        int parsedColor = Color.parseColor(lightColor);
                        channel.setLightColor(parsedColor);
                    } catch (Exception e) {
                        PrivonorLogger.error("OfferwallJI", "Cannot parse light color " + lightColor, e);
                    }
                }
                // Only the three Notification visibility constants are applied; any other value
                // leaves the channel's default lock-screen visibility.
                if (lockScreenVisibility == Notification.VISIBILITY_SECRET || lockScreenVisibility == Notification.VISIBILITY_PRIVATE ||
                        lockScreenVisibility == Notification.VISIBILITY_PUBLIC) {
                    channel.setLockscreenVisibility(lockScreenVisibility);
                }
                channel.setShowBadge(showBadge);
                if (vibratePattern != null) {
                    // The pattern arrives as a JSON array of milliseconds. "[0,300,200,300]" waits
                    // 0, vibrates 300, pauses 200 and vibrates 300. A malformed pattern becomes an
                    // empty array.
                    channel.setVibrationPattern(parseVibratePattern(vibratePattern));
                }
                NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(channel);
            }
        } catch (Throwable e) {
            PrivonorLogger.reportException("Pokemon", e);
        }
    }

    /**
     * Returns a builder prefilled from the arguments, or null when the activity is gone or setup
     * throws; callers still add text, style and intents before building. The small icon is the
     * host app's icon from its ApplicationInfo. Several numeric options treat zero or below as
     * unset: timeoutAfter, number and when apply only when greater than 0.
     */
    public final NotificationCompat.Builder buildNotification(String channel, String category, String title,
                                     boolean autoCancel, int visibility, boolean onlyAlertOnce,
                                     long timeoutAfter, String group, int groupAlertBehavior,
                                     boolean groupSummary, String sortKey, String color, boolean colorized,
                                     String contentInfo, boolean localOnly, int number, boolean ongoing,
                                     boolean showWhen, long when, boolean showChronometer,
                                     int ledColor, int ledOnMs, int ledOffMs, String vibratePattern,
                                     boolean useDefaults) {
        Context context = getActivity();
        if (context == null) {
            return null;
        }
        try {
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel);
            builder.setSmallIcon(context.getApplicationInfo().icon);
            builder.setContentTitle(title).setAutoCancel(autoCancel);
            if (category != null) {
                builder.setCategory(category);
            }
            // Visibility is applied only for the three platform constants; anything else keeps the
            // builder's default.
            if (visibility == Notification.VISIBILITY_SECRET || visibility == Notification.VISIBILITY_PRIVATE ||
                    visibility == Notification.VISIBILITY_PUBLIC) {
                builder.setVisibility(visibility);
            }
            builder.setOnlyAlertOnce(onlyAlertOnce);
            if (timeoutAfter > 0) {
                builder.setTimeoutAfter(timeoutAfter);
            }
            if (color != null) {
                try {
                    int parsedColor = Color.parseColor(color);
                    builder.setColor(parsedColor);
                } catch (Exception e) {
                    // A bad color is only warned about; the builder continues without an accent
                    // color.
                    PrivonorLogger.warn("OfferwallJI", "Cannot parse color " + color + " for notification");
                }
            }
            // Lights are set only when ledColor is non-zero, and the on/off durations are used
            // only then. An opaque color such as 0xFF00FF00 is negative as an int and still
            // qualifies, because the test is != 0, not > 0.
            if (ledColor != 0) {
                builder.setLights(ledColor, ledOnMs, ledOffMs);
            }
            builder.setColorized(colorized);
            if (contentInfo != null) {
                builder.setContentInfo(contentInfo);
            }
            // Group alert behaviour and the summary flag are tied to a group, so they are set only
            // when a group name is given. An alert behaviour outside the three GROUP_ALERT
            // constants is ignored.
            if (group != null) {
                builder.setGroup(group);
                if (groupAlertBehavior == Notification.GROUP_ALERT_ALL ||
                        groupAlertBehavior == Notification.GROUP_ALERT_CHILDREN ||
                        groupAlertBehavior == Notification.GROUP_ALERT_SUMMARY) {
                    builder.setGroupAlertBehavior(groupAlertBehavior);
                }
                builder.setGroupSummary(groupSummary);
            }
            builder.setLocalOnly(localOnly);
            if (number > 0) {
                builder.setNumber(number);
            }
            builder.setOngoing(ongoing);
            builder.setShowWhen(showWhen);
            if (when > 0) {
                builder.setWhen(when);
            }
            if (sortKey != null) {
                builder.setSortKey(sortKey);
            }
            builder.setUsesChronometer(showChronometer);
            // The string "default", in any case such as "DEFAULT", skips a custom pattern, as does
            // null. Otherwise the JSON array is parsed as in createNotificationChannel.
            if (vibratePattern != null && !vibratePattern.equalsIgnoreCase("default")) {
                builder.setVibrate(parseVibratePattern(vibratePattern));
            }
            return builder;
        } catch (Throwable e) {
            PrivonorLogger.reportException("Pokemon", e);
            return null;
        }
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public void deleteNotificationChannel(String channel) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        try {
            // Does nothing below Android O or when no channel id is given; platform errors are
            // reported, not thrown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channel != null) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.deleteNotificationChannel(channel);
            }
        } catch (Throwable e) {
            PrivonorLogger.reportException("Pokemon", e);
        }
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public void executeAutoClick(String url) {
        PrivonorActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Hands the URL to the activity as an AUTO click with no package or tracking ids; the
        // outcome comes back through a fresh ExecutionCallback.
        activity.executeClickAction(url, null, null, null, null, ClickActions.ClickType.AUTO, new ExecutionCallback());
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public void executeAutoClickWithAppID(String url, String appId) {
        PrivonorActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Same as executeAutoClick but passes the app id in the package-name position of
        // executeClickAction.
        activity.executeClickAction(url, appId, null, null, null, ClickActions.ClickType.AUTO, new ExecutionCallback());
    }

    /**
     * Receives the outcome of executeClickAction and moves it onto the UI thread. Both the error
     * text and the URL to open are wrapped in the same CallbackRunnable type, with this callback
     * and the activity. If the activity is no longer usable when the result arrives, the result is
     * dropped.
     */
    public class ExecutionCallback implements ClickActions.ClickCallback {

        @Override
        public void onError(final String error) {
            PrivonorActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new CallbackRunnable(this, error, activity));
            }
        }

        @Override
        public void onSuccess(final String urlToOpen) {
            PrivonorActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new CallbackRunnable(this, urlToOpen, activity));
            }
        }
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public void downloadCampaignIcons(String json) {
        // A null or empty payload returns before any context lookup or parsing.
        if (SdkUtils.isNullOrEmpty(json)) {
            return;
        }
        final Context context = getContext();
        if (context == null) {
            return;
        }
        final HashMap<String, String> iconUrlsByPackage = new HashMap<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0, length = array.length(); i < length; i++) {
                // Errors are caught per element, so one element that is not an object or lacks a
                // field is logged and skipped while the rest are still collected.
                try {
                    JSONObject object = array.getJSONObject(i);
                    final String packageName = object.getString("PackageName");
                    final String iconUrl = object.getString("IconURL");
                    // Empty names or URLs are dropped. A package that appears twice keeps the URL
                    // of its last entry, because HashMap.put overwrites.
                    if (!SdkUtils.isNullOrEmpty(packageName) && !SdkUtils.isNullOrEmpty(iconUrl)) {
                        iconUrlsByPackage.put(packageName, iconUrl);
                    }
                } catch (JSONException e) {
                    Log.w("Offerwall", "Could not parse campaign icon " + i, e);
                }
            }
        } catch (JSONException e) {
            // Only a payload that is not an array at all aborts the whole call; nothing is
            // downloaded then.
            Log.w("Offerwall", "Could not parse campaign icons json array " + json, e);
            return;
        }
        // IconLoader is called only when at least one valid pair was collected.
        if (iconUrlsByPackage.size() > 0) {
            IconLoader.getAndSaveIcons(context, iconUrlsByPackage);
        }
    }

    /**
     * Copies string extras into the intent from a JSON array of one-key objects. For example,
     * [{"tab":"rewards"},{"id":7}] gives extras tab="rewards" and id="7", because values are read
     * with getString and so arrive in string form. A null argument adds nothing, an unparseable
     * array is logged and adds nothing, and a non-object element is warned about and skipped.
     */
    public final void addExtras(Intent intent, String extrasJson) {
        if (extrasJson == null) {
            return;
        }
        try {
            JSONArray extras = null;
            try {
                extras = new JSONArray(extrasJson);
            } catch (JSONException e) {
                PrivonorLogger.error("OfferwallJI", "Cannot add extras from JSON array " + extrasJson, e);
            }
            if (extras != null) {
                for (int i = 0; i < extras.length(); i++) {
                    JSONObject extra;
                    try {
                        extra = extras.getJSONObject(i);
                    } catch (JSONException e) {
                        PrivonorLogger.warn("OfferwallJI", "Expected a JSON object at index " + i + " in extras, got " + extras.opt(i) + " instead");
                        continue;
                    }
                    Iterator<String> keys = extra.keys();
                    // Only the first key the iterator yields is used; any further keys in the same
                    // object are ignored.
                    String extraKey = keys.next();
                    try {
                        intent.putExtra(extraKey, extra.getString(extraKey));
                    } catch (JSONException e) {
                        PrivonorLogger.warn("OfferwallJI", "Could not read extra " + i + ": " + extra);
                    }
                }
            }
        } catch (Throwable e) {
            PrivonorLogger.reportException("Pokemon", e);
        }
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public String getAppIcon(final String packageName) {
        // Returns the icon as Base64-encoded PNG text, or "" when no context is available or
        // rendering fails.
        final Context context = getContext();
        if (context == null) {
            return "";
        }
        try {
            PackageManager pm = context.getPackageManager();

            // Take the corresponding application icon
            // if package name is empty, take the package name of the current app
            String realPkgName = (packageName == null || packageName.isEmpty()) ? context.getPackageName() : packageName;

            Drawable icon;
            try {
                // An unknown package name falls back to the host app's own icon, not an error.
                icon = pm.getApplicationIcon(realPkgName);
            } catch (PackageManager.NameNotFoundException exception) {
                // fall back to the icon of the current app
                try {
                    icon = pm.getApplicationIcon(context.getPackageName());
                } catch (PackageManager.NameNotFoundException e) {
                    // If even the host app's icon cannot be found, the exception reported is the
                    // one from the first lookup.
                    PrivonorLogger.reportException("OfferwallJSI", exception);
                    return "";
                }
            }

            // Renders at the drawable's intrinsic size, so a 192x192 icon becomes a 192x192 ARGB
            // bitmap. A drawable with no intrinsic size reports -1, createBitmap then throws, and
            // the outer catch turns that into "".
            Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 is ignored by the encoder.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            // Base64.DEFAULT inserts line breaks into the output, so the page receives wrapped
            // text it may need to strip before building a data URL.
            return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
        } catch (Exception e) {
            PrivonorLogger.reportException("Pokemon", e);
        }
        return "";
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    @Deprecated
    public String getConfig(String key, String defaultValue) {
        // Scans every stored preference for the key "config_" + key; for example key "Theme"
        // matches "config_Theme". The first match is cast to String. A stored non-string value
        // makes the cast throw before result is assigned, so the catch leaves defaultValue as the
        // answer.
        Context context = getContext();
        if (context == null) {
            return defaultValue;
        }
        String result = defaultValue;
        try {
            HashMap<?, ?> overrides = SharedPreferencesProvider.getAll(context);
            for (Map.Entry<?, ?> entry : overrides.entrySet()) {
                if (((String) entry.getKey()).equals("config_" + key)) {
                    result = (String) entry.getValue();
                    break;
                }
            }
        } catch (Exception e) {
            PrivonorLogger.reportException("Pokemon", e);
        }
        return result;
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public boolean getConfigBoolean(String key, boolean defaultValue) {
        Context context = getContext();
        if (context == null) {
            return defaultValue;
        }
        // Uses the same "config_" prefix as getConfig. Key "UseLegacyProtection" therefore reads
        // "config_UseLegacyProtection", the flag that isFraudBlocked checks.
        return SharedPreferencesProvider.getBoolean(context, "config_" + key, defaultValue);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public float getConfigFloat(String key, float defaultValue) {
        Context context = getContext();
        if (context == null) {
            return defaultValue;
        }
        // The float, int, long and string variants here follow the boolean one: prefix the key
        // with "config_" and fall back to defaultValue when there is no context.
        return SharedPreferencesProvider.getFloat(context, "config_" + key, defaultValue);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public int getConfigInt(String key, int defaultValue) {
        Context context = getContext();
        if (context == null) {
            return defaultValue;
        }
        return SharedPreferencesProvider.getInt(context, "config_" + key, defaultValue);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public long getConfigLong(String key, long defaultValue) {
        Context context = getContext();
        if (context == null) {
            return defaultValue;
        }
        return SharedPreferencesProvider.getLong(context, "config_" + key, defaultValue);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public String getConfigString(String key, String defaultValue) {
        Context context = getContext();
        if (context == null) {
            return defaultValue;
        }
        return SharedPreferencesProvider.getString(context, "config_" + key, defaultValue);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public String getCountryCode() {
        return SdkUtils.getCountryCode(getContext());
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public int getCurrentRewardLevel(String packageName) {
        // Returns -1 both when no context is available and when the lookup throws, so the page
        // cannot tell those cases from a stored level of -1.
        Context context = getContext();
        if (context == null) {
            return -1;
        }
        try {
            return SdkUtils.getCurrentRewardLevel(context, packageName);
        } catch (Exception e) {
            PrivonorLogger.reportException("Pokemon", e);
        }
        return -1;
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public String getDeviceModel() {
        return Build.MODEL;
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public String getDisplayResolution() {
        Context context = getContext();
        if (context == null) {
            return "";
        }
        // Joins width and height with an uppercase X; a 1080 by 2400 display yields "1080X2400".
        // Without a context it returns "".
        Point p = SdkUtils.getDisplaySize(context);
        return p.x +
                "X" +
                p.y;
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public String getExternalUserID() {
        final Context context = getContext();
        if (context == null) {
            return null;
        }
        // Reads the raw preference "g" with no prefix; null when unset or when no context is
        // available.
        return SharedPreferencesProvider.getString(context, "g", null);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public String getNetworkConnectionType() {
        final Context context = getContext();
        if (context == null) {
            return null;
        }
        // Returns null without a context, so the page must handle a missing value as well as
        // whatever string SdkUtils produces.
        return SdkUtils.getNetworkConnectionType(context);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public long getRemainingTimeUntilNextReward(String packageName) {
        // Uses -1 as the sentinel for both a missing context and a failed computation.
        final Context context = getContext();
        if (context == null) {
            return -1;
        }
        try {
            return SdkUtils.getRemainingTimeUntilNextReward(context, packageName);
        } catch (Exception e) {
            PrivonorLogger.reportException("Pokemon", e);
        }
        return -1;
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public boolean getSharedPreferencesBoolean(String key, boolean defaultValue) {
        // These getters use the key exactly as given, with no "config_" prefix.
        // getSharedPreferencesBoolean("config_X", false) therefore reads the same entry as
        // getConfigBoolean("X", false).
        Context context = getContext();
        if (context == null) {
            return defaultValue;
        }
        return SharedPreferencesProvider.getBoolean(context, key, defaultValue);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public float getSharedPreferencesFloat(String key, float defaultValue) {
        Context context = getContext();
        if (context == null) {
            return defaultValue;
        }
        return SharedPreferencesProvider.getFloat(context, key, defaultValue);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public int getSharedPreferencesInt(String key, int defaultValue) {
        Context context = getContext();
        if (context == null) {
            return defaultValue;
        }
        return SharedPreferencesProvider.getInt(context, key, defaultValue);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public long getSharedPreferencesLong(String key, long defaultValue) {
        Context context = getContext();
        if (context == null) {
            return defaultValue;
        }
        return SharedPreferencesProvider.getLong(context, key, defaultValue);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public String getSharedPreferencesString(String key, String defaultValue) {
        Context context = getContext();
        if (context == null) {
            return defaultValue;
        }
        return SharedPreferencesProvider.getString(context, key, defaultValue);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public String getSystemUserAgent() {
        // Reads the JVM system property "http.agent", the platform's default HTTP user agent
        // string. This can differ from the WebView's own user agent and may be null.
        return System.getProperty("http.agent");
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public String getUserUUID() {
        final Context context = getContext();
        if (context == null) {
            return null;
        }
        // Reads the raw preference "f"; null when unset or when no context is available.
        return SharedPreferencesProvider.getString(context, "f", null);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public boolean isFraudBlocked() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        // Reads both values in one call.
        final SharedPreferencesProvider.PrefReader prefs = SharedPreferencesProvider.readValues(
                context,
                new SharedPreferencesProvider.PrefSpec("m", "int"),
                new SharedPreferencesProvider.PrefSpec("config_UseLegacyProtection", "boolean")
        );
        final FraudStatus lastActionFraudStatus = FraudStatus.fromCode(prefs.getInt("m", 0));
        final boolean configUseLegacyProtection = prefs.getBoolean("config_UseLegacyProtection", false);
        // True only when the stored code in "m" maps to FraudStatus.FRAUD and
        // "config_UseLegacyProtection" is true. An unset "m" is looked up as 0, and a FRAUD status
        // with the flag off gives false.
        return lastActionFraudStatus == FraudStatus.FRAUD && configUseLegacyProtection;
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public boolean isNewUser() {
        // Both branches return false, so the page always sees a not-new user.
        Context context = getContext();
        if (context == null) {
            return false;
        }
        return false;
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public void loadViewTrackingLink(String url, String packageName) {
        PrivonorActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Same path as a click, but typed VIEW and with the package name passed through for the
        // tracking request.
        activity.executeClickAction(url, packageName, null, null, null, ClickActions.ClickType.VIEW, new ExecutionCallback());
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public void logP(String message) {
        // Passes the page's message to the SDK logger unchanged; it needs neither an activity nor
        // a context.
        PrivonorLogger.logFromWebView(message);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public void onClickInstall(String url, String packageName) {
        PrivonorActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Fills in the tracking ids from the stored partner app. If AppListStore has no entry for
        // the package, nothing is executed.
        PartnerApp app = AppListStore.getPartnerApp(activity, packageName);
        if (app != null) {
            onClickInstall(url, packageName,
                    app.getTargetingGroupUuid(), app.getClickUuid(), app.getCampaignUuid());
        }
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public void onClickInstall(String url, String packageName,
                               String targetingGroupUUID, String clickUUID, String campaignUUID) {
        PrivonorActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Typed CLICK. The ids are passed through as given, so null ids are forwarded as null.
        activity.executeClickAction(
                url,
                packageName,
                targetingGroupUUID,
                clickUUID,
                campaignUUID,
                ClickActions.ClickType.CLICK,
                new ExecutionCallback()
        );
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public void onRefresh() {
        final Context context = getContext();
        // The activity is captured before the sync starts. The callback runs refresh whatever the
        // success flag says, but only on that captured instance. If there was no usable activity
        // at call time, installed apps are still synced but no refresh follows.
        final PrivonorActivity current = getActivity();
        if (context == null) {
            return;
        }
        PrivonorPackageInstallReceiver.syncInstalledApps(context, new ResultCallback() {
            @Override
            public void onResult(boolean success, Object result) {
                if (current != null) {
                    current.onOfferwallRefresh();
                }
            }
        });
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public void registerPartnerAppInstallClick(String packageName, long installClickAt,
                                               String clickUUID, String viewUUID) {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        try {
            PrivonorLogger.debug(
                    "OfferwallJSI",
                    "Registering partner app install click for " + packageName + " at " + installClickAt + ", " +
                            "clickUUID = " + clickUUID + ", viewUUID = " + viewUUID
            );
            // A package with no stored record gets a new PartnerApp, so a click can be registered
            // before the partner list is saved.
            PartnerApp app = AppListStore.getPartnerApp(context, packageName);
            if (app == null) {
                app = new PartnerApp();
                app.setPackageName(packageName);
            }
            app.setInstallClicked(installClickAt);
            // Script values undefined and null often reach Java as the strings "undefined" and
            // "null". These, like a real null, leave the previously stored click id untouched.
            if (clickUUID == null ||
                    clickUUID.equals("undefined") ||
                    clickUUID.equals("null")
            ) {
                // Don't overwrite the clickUUID if it isn't passed in
            } else {
                app.setClickUuid(clickUUID);
            }

            if (viewUUID == null ||
                    viewUUID.equals("undefined") ||
                    viewUUID.equals("null")
            ) {
                // Don't overwrite the viewUUID if it isn't passed in
            } else {
                app.setViewUuid(viewUUID);
            }
            // Saved even when only the install-click time changed; the ids keep their earlier
            // values unless new ones were supplied.
            AppListStore.saveApp(context, app);
        } catch (Exception e) {
            PrivonorLogger.reportException("Pokemon", e);
        }
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public void savePartnerAppsToDatabase(String json) {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        // The context check comes before the payload check, so an empty payload with no context
        // also returns quietly.
        if (SdkUtils.isNullOrEmpty(json)) {
            return;
        }
        JSONArray array = null;
        try {
            // A malformed payload is logged and nothing is saved; element-level handling is left
            // to SdkUtils.savePartnerApps.
            array = new JSONArray(json);
        } catch (JSONException e) {
            PrivonorLogger.error("OfferwallJSI", "Could not parse partner apps json array " + json, e);
        }
        if (array != null) {
            SdkUtils.savePartnerApps(context, array);
        }
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public void saveRewardConfigsAfterInstall(String json) {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        if (SdkUtils.isNullOrEmpty(json)) {
            return;
        }
        try {
            // Expects a single JSON object describing one installed partner app, not an array. A
            // parse failure is logged and no reward configs are stored.
            JSONObject obj = new JSONObject(json);
            PrivonorPartnerApp installedPartnerApp = PrivonorPartnerApp.fromJson(obj);

            SdkUtils.saveRewardConfigs(context, installedPartnerApp);
        } catch (JSONException e) {
            PrivonorLogger.error("OfferwallJSI", "Could not parse partner apps json array " + json, e);
        }
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public void setSharedPreferencesBoolean(String key, boolean value) {
        final Context context = getContext();
        if (context == null) {
            return;
        }
        // Writes under the raw key given, with no "config_" prefix; read it back with
        // getSharedPreferencesBoolean. Without a context the write is dropped silently.
        new SharedPreferencesProvider.PrefEditor().putBoolean(key, value).apply(context);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public void setSharedPreferencesFloat(String key, float value) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        new SharedPreferencesProvider.PrefEditor().putFloat(key, value).apply(context);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public void setSharedPreferencesInt(String key, int value) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        new SharedPreferencesProvider.PrefEditor().putInt(key, value).apply(context);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public void setSharedPreferencesLong(String key, long value) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        new SharedPreferencesProvider.PrefEditor().putLong(key, value).apply(context);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public void setSharedPreferencesString(String key, String value) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        new SharedPreferencesProvider.PrefEditor().putString(key, value).apply(context);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public boolean shouldAskTOS() {
        final Context context = getContext();
        if (context == null) {
            return false;
        }
        // True until the preference "i" has been stored as true; an unset value counts as false,
        // so a fresh install returns true.
        return !SharedPreferencesProvider.getBoolean(context, "i", false);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public boolean shouldAskUsagePermission() {
        final Context context = getContext();
        if (context == null) {
            // Returns true when no context is available, so the page errs toward asking for the
            // permission.
            return true;
        }
        return !SdkUtils.isUsagePermissionGranted(context);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public void showAdvancedSnackbar(final String message, final boolean longMessage,
                                     final String actionText, final String actionColor, final String action) {
        PrivonorActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        try {
            // The snackbar is anchored on the activity's contentView; longMessage picks
            // LENGTH_LONG over LENGTH_SHORT.
            final Snackbar snack = Snackbar.make(activity.contentView, message,
                    longMessage ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT);
            if (actionText != null) {
                // An action button is added only when actionText is given. Clicking it runs
                // "onSnackbarClick(" + action + ");" in the page, so action is inserted as a
                // script expression: "3" yields onSnackbarClick(3);, and a string argument must
                // arrive already quoted, like "'retry'".
                snack.setAction(actionText, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.runJavascript("onSnackbarClick(" + action + ");");
                    }
                });
            }
            // An unparseable action color is logged; the snackbar is still shown with the default
            // action color.
            if (actionColor != null) {
                try {
                    int parsedColor = Color.parseColor(actionColor);
                    snack.setActionTextColor(parsedColor);
                } catch (Exception e) {
                    PrivonorLogger.error("OfferwallJI", "Cannot parse action text color " + actionColor, e);
                }
            }
            snack.show();
        } catch (Throwable e) {
            PrivonorLogger.reportException("Pokemon", e);
        }
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public void showAdvancedToast(String message, boolean longMsg, int gravity,
                                  int xOffset, int yOffset, float hMargin, float vMargin) {
        PrivonorActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        try {
            // Gravity and offsets take android.view.Gravity values and pixel offsets. The margins
            // are fractions of the container size, so 0.1f is 10%. From Android 11 the platform
            // ignores gravity and margins on text toasts.
            Toast toast = Toast.makeText(activity, message, longMsg ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            toast.setGravity(gravity, xOffset, yOffset);
            toast.setMargin(hMargin, vMargin);
            toast.show();
        } catch (Throwable e) {
            PrivonorLogger.reportException("Pokemon", e);
        }
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public void showInternalRewardToast(long coins, String packageName, String appName) {
        PrivonorActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        try {
            // Shows the internal reward toast from the coin count and app name only.
            ToastHelper.showRewardToast(activity, coins, appName, null);
        } catch (Throwable e) {
            PrivonorLogger.reportException("Pokemon", e);
        }
    }

    @SuppressWarnings("WeakerAccess")
    @JavascriptInterface
    public int showNotification(int id, String text, String bigText,
                                String bigPictureStyleIcon, String channel, String category,
                                String title, int number, boolean autoCancel, int visibility,
                                boolean onlyAlertOnce, long timeoutAfter, String group,
                                int groupAlertBehavior, boolean groupSummary, String sortKey,
                                String color, boolean colorized, String contentInfo, boolean localOnly,
                                int subText, boolean ongoing, boolean showWhen, long when,
                                boolean showChronometer, int ledColor, int ledOnMs, int ledOffMs,
                                String vibratePattern, boolean useDefaults, String extras,
                                String actions, int badgeIconType) {
        // Checks the activity first because the content and action intents are built from its
        // application context.
        final Context context = getActivity();
        if (context == null) {
            return -1;
        }
        try {
            // buildNotification applies the shared options; this method then adds the body text,
            // an optional big-text style, the tap intent, any action buttons and the badge icon
            // type before posting.
            final NotificationCompat.Builder builder = buildNotification(channel, category, title, autoCancel, visibility,
                    onlyAlertOnce, timeoutAfter, group, groupAlertBehavior, groupSummary, sortKey,
                    color, colorized, contentInfo, localOnly, number, ongoing, showWhen, when,
                    showChronometer, ledColor, ledOnMs, ledOffMs, vibratePattern, useDefaults);
            builder.setContentText(text);
            if (bigText != null) {
                builder.setStyle(
                        new NotificationCompat.BigTextStyle().bigText(bigText)
                );
            }
            Intent openIntent = new Intent(context.getApplicationContext(), PrivonorActivity.class);
            // Opening from the notification starts PrivonorActivity in a new task and clears any
            // existing one, so the offerwall opens fresh with the extras from the payload.
            openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            addExtras(openIntent, extras);
            // The request code is offset by id; for id 7 it is 1410162. Each id thus gets its own
            // PendingIntent and does not reuse another notification's extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(),
                    1410155 + id, openIntent, NotificationHelper.getPendingIntentFlags());
            builder.setContentIntent(pendingIntent);
            JSONArray jsonActions = null;
            if (actions != null) {
                try {
                    // Expects an array such as
                    // [{"icon":17301533,"title":"Open","extras":[{"tab":"offers"}]}]. An invalid
                    // array is logged and the notification is posted without actions.
                    jsonActions = new JSONArray(actions);
                } catch (JSONException e) {
                    PrivonorLogger.error("OfferwallJI", "Action arguments passed to showNotification are not a valid JSON array", e);
                }
                if (jsonActions != null) {
                    for (int i = 0; i < jsonActions.length(); i++) {
                        JSONObject action;
                        try {
                            action = jsonActions.getJSONObject(i);
                        } catch (JSONException e) {
                            PrivonorLogger.warn("OfferwallJI", "Expected a JSON object at index " + i + " in action arguments, got " + jsonActions.opt(i) + " instead");
                            continue;
                        }
                        try {
                            Intent actionIntent = new Intent(context.getApplicationContext(), PrivonorActivity.class);
                            // Each button gets its own action string, for example
                            // "io.privonor.sdk.ACTION_0", and request code 1410155 + id + i. For
                            // id 7 and button 0 the code equals the content intent's 1410162, but
                            // the different action string still keeps the two PendingIntents
                            // apart.
                            actionIntent.setAction("io.privonor.sdk.ACTION_" + i).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            // Each action needs "extras", "icon" and "title". If any is missing or
                            // has the wrong type, that action is warned about and skipped while
                            // the others are still added.
                            addExtras(actionIntent, action.getJSONArray("extras").toString());
                            builder.addAction(action.getInt("icon"), action.getString("title"),
                                    PendingIntent.getActivity(context.getApplicationContext(),
                                            1410155 + id + i, actionIntent,
                                            NotificationHelper.getPendingIntentFlags()));
                        } catch (JSONException e) {
                            PrivonorLogger.warn("OfferwallJI", "Could not read action " + i + ": " + action);
                        }
                    }
                }
            }
            // Only the three BADGE_ICON constants are applied; other values leave the default
            // badge type.
            if (badgeIconType == NotificationCompat.BADGE_ICON_NONE ||
                    badgeIconType == NotificationCompat.BADGE_ICON_SMALL ||
                    badgeIconType == NotificationCompat.BADGE_ICON_LARGE) {
                builder.setBadgeIconType(badgeIconType);
            }
            // Returns the id from postNotification on success; any throwable anywhere in the setup
            // yields -1.
            Notification notification = builder.build();
            return postNotification(id, notification);
        } catch (Throwable e) {
            PrivonorLogger.reportException("Pokemon", e);
        }
        return -1;
    }

    @SuppressWarnings("WeakerAccess")
    @JavascriptInterface
    public int showProgressNotification(int id, String channel, String category, String title,
                                        int number, boolean autoCancel, int visibility,
                                        boolean onlyAlertOnce, long timeoutAfter, String group,
                                        int groupAlertBehavior, boolean groupSummary, String sortKey,
                                        String color, boolean colorized, String contentInfo,
                                        boolean localOnly, int subText, boolean ongoing,
                                        boolean showWhen, long when, boolean showChronometer,
                                        int ledColor, int ledOnMs, int ledOffMs,
                                        String vibratePattern, boolean useDefaults, int progressMax,
                                        int progress, boolean indeterminate) {
        try {
            // No activity check here; buildNotification returns null when the activity is gone,
            // and that is turned into -1.
            final NotificationCompat.Builder builder = buildNotification(channel, category, title, autoCancel, visibility,
                    onlyAlertOnce, timeoutAfter, group, groupAlertBehavior, groupSummary, sortKey,
                    color, colorized, contentInfo, localOnly, number, ongoing, showWhen, when,
                    showChronometer, ledColor, ledOnMs, ledOffMs, vibratePattern, useDefaults);
            if (builder == null) {
                return -1;
            }
            // With progressMax 100 and progress 40 the bar shows 40% full. When indeterminate is
            // true the two numbers are not shown as a fraction.
            builder.setProgress(progressMax, progress, indeterminate);
            final Notification notification = builder.build();
            return postNotification(id, notification);
        } catch (Throwable e) {
            PrivonorLogger.reportException("Pokemon", e);
        }
        return -1;
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public void showRewardToast(String packageName, int coins, String campaignUUID, String appName) {
        try {
            PrivonorActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            // The stored partner app for the package is looked up up front but is used only on the
            // notification path.
            final PartnerApp app = AppListStore.getPartnerApp(activity, packageName);
            // SdkUtils decides between a system notification and the toast. The notification is
            // given the stored app, the coin count and 0L as its last argument. The toast path
            // instead uses the package name and app name passed in.
            if (SdkUtils.shouldShowRewardNotification(activity)) {
                RewardNotifier.showRewardNotification(activity, app, coins, 0L);
            } else {
                ToastHelper.showRewardToastWithIcons(activity, packageName, coins, appName, null);
            }
        } catch (Throwable e) {
            PrivonorLogger.reportException("Pokemon", e);
        }
    }

    @SuppressWarnings("WeakerAccess")
    @JavascriptInterface
    public int showSimpleNotification(int id, String channel, String title, String text, String extras) {
        Context context = getActivity();
        if (context == null) {
            return -1;
        }
        try {
            // Builds its own minimal notification instead of using buildNotification. It has the
            // app icon, title, text and DEFAULT_ALL for sound, vibration and lights, plus the same
            // tap intent and request-code scheme as showNotification.
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel);
            Intent openIntent = new Intent(context.getApplicationContext(), PrivonorActivity.class);
            openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            addExtras(openIntent, extras);
            PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(),
                    1410155 + id, openIntent, NotificationHelper.getPendingIntentFlags());
            builder.setSmallIcon(context.getApplicationInfo().icon)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setContentIntent(pendingIntent);
            final Notification notification = builder.build();
            return postNotification(id, notification);
        } catch (Throwable e) {
            PrivonorLogger.reportException("Pokemon", e);
        }
        return -1;
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public void showSnackbar(String message, boolean longMessage) {
        PrivonorActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        try {
            // Anchored on the activity's contentView, like showAdvancedSnackbar, but with no
            // action button.
            final Snackbar snack = Snackbar.make(activity.contentView,
                    message,
                    longMessage ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT);
            snack.show();
        } catch (Throwable e) {
            PrivonorLogger.reportException("Pokemon", e);
        }
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public void showToast(String message, boolean longMessage) {
        PrivonorActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        try {
            // Uses the activity as the toast's context; longMessage selects LENGTH_LONG.
            Toast.makeText(activity,
                    message,
                    longMessage ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        } catch (Throwable e) {
            PrivonorLogger.reportException("Pokemon", e);
        }
    }

    /**
     * Builds params from network and channel only. A UsagePermissionManager, whose callback holds
     * this bridge and the activity, then requests the permission. Nothing happens when the
     * activity is unavailable.
     */
    public final void openUsagePermission(String uaNetwork, String uaChannel) {
        PrivonorParams params = new PrivonorParams.Builder().setUaNetwork(uaNetwork).setUaChannel(uaChannel).build();
        PrivonorActivity activity = getActivity();
        if (activity != null) {
            new UsagePermissionManager(new UsagePermissionCallback(this, activity)).requestUsagePermission(activity, params);
        }
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public void showUsagePermissionScreen() {
        // Requests the permission with no network or channel.
        openUsagePermission(null, null);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public void showUsagePermissionScreen(String uaNetwork, String uaChannel) {
        openUsagePermission(uaNetwork, uaChannel);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public void showUsagePermissionScreen(String uaNetwork, String uaChannel,
                                          String uaSubPublisherEncrypted, String uaSubPublisherCleartext, String placement) {
        // Same flow as openUsagePermission, but the params also carry sub-publisher values and
        // placement.
        PrivonorParams params = new PrivonorParams.Builder().setUaNetwork(uaNetwork).setUaChannel(uaChannel)
                .setUaSubPublisherCleartext(uaSubPublisherCleartext)
                .setUaSubPublisherEncrypted(uaSubPublisherEncrypted)
                .setPlacement(placement).build();
        PrivonorActivity activity = getActivity();
        if (activity != null) {
            new UsagePermissionManager(new UsagePermissionCallback(this, activity)).requestUsagePermission(activity, params);
        }
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public void startApp(String packageName) {
        PrivonorActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // A null package name is ignored; launch failures are reported, not thrown to the page.
        if (packageName != null) {
            try {
                SdkUtils.launchApp(activity, packageName);
            } catch (Exception e) {
                PrivonorLogger.reportException("Pokemon", e);
            }
        }
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public void trackS2SClick(String clickUUID, String campaignUUID, String packageName) {
        PrivonorActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Passed to the activity as is; no context or payload checks happen here.
        activity.trackS2sClick(clickUUID, campaignUUID, packageName);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public void trackS2SView(String viewUUID, String campaignUUID, String packageName) {
        PrivonorActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Passed to the activity as is, with the view id in place of a click id.
        activity.trackS2sView(viewUUID, campaignUUID, packageName);
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    @JavascriptInterface
    public boolean useForegroundService() {
        // Both branches return false, so the page is always told not to use a foreground service.
        Context context = getContext();
        if (context == null) {
            return false;
        }
        return false;
    }

    /**
     * Turns a JSON array of milliseconds into a long[]; "[0,250,100,250]" becomes {0, 250, 100,
     * 250}. Text that is not an array is logged, and so is an element that is not a number, for
     * example "[0,\"x\"]". Either way the result is an empty array, never a partial one.
     */
    public final long[] parseVibratePattern(String pattern) {
        JSONArray vibratePattern = null;
        try {
            vibratePattern = new JSONArray(pattern);
        } catch (JSONException e) {
            PrivonorLogger.error("OfferwallJI", "Cannot parse vibrate pattern as a JSON array: " + pattern, e);
        }
        if (vibratePattern != null) {
            long[] vibratePatternLong = new long[vibratePattern.length()];
            try {
                for (int i = 0; i < vibratePattern.length(); i++) {
                    vibratePatternLong[i] = vibratePattern.getLong(i);
                }
                return vibratePatternLong;
            } catch (JSONException e) {
                PrivonorLogger.error("OfferwallJI", "Cannot parse JSON vibrate pattern " + vibratePattern, e);
            }
        }
        return new long[0];
    }

}
