/*
 * Gets the user to grant usage access for the host app and reports the outcome through an
 * PrivonorUsageManagerCallback. requestUsagePermission first checks the permission. If it is missing,
 * it starts one polling Timer when none is running and opens the usage access settings screen,
 * falling back to other settings screens if the launch fails. The caller and the timer thread
 * share the timer field: null means no poll is active, and every stop path cancels, purges and
 * clears it. requestUsageAccess and showUsageAccessNotification bring the host activity back,
 * directly below API 29 or through a notification from API 29 on.
 */
package io.privonor.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.Timer;
import java.util.TimerTask;


/**
 * This class deals with requesting the permission to view app usage for
 * privonor purposes.
 */
public final class UsagePermissionManager {

    /**
     * May be null; every use here checks it first, except where it is handed on to
     * UsagePermissionTask.
     */
    public final PrivonorUsageManagerCallback callback;
    /**
     * Created only while null, so repeated requests on one manager share a single poll.
     */
    public volatile Timer timer;
    /**
     * With the default, the counter reaches 238 on the 239th run, which fires at 1000 + 238 × 500
     * = 120000 ms after scheduling.
     */
    public int maxChecks = 238; // ~2 minutes for 500 ms scheduling

    /**
     * Instantiates a new Usage permission manager.
     *
     * @param callback the callback
     */
    public UsagePermissionManager(PrivonorUsageManagerCallback callback) {
        this.callback = callback;
    }

    /**
     * Instantiates a new Usage permission manager.
     *
     * @param callback  the callback
     * @param maxChecks the max checks
     */
    public UsagePermissionManager(PrivonorUsageManagerCallback callback, int maxChecks) {
        this.callback = callback;
        // Zero or negative values are ignored, and the default of 238 stays.
        if (maxChecks > 0) {
            this.maxChecks = maxChecks;
        }
    }

    /**
     * From API 29 on, this only posts a notification that reopens the activity. Below that, it
     * cancels the pending notification and relaunches the activity's own intent for a result. The
     * request code is 5346 on the first request and 5347 otherwise, the same codes
     * showUsageAccessNotification uses. Any exception is logged and swallowed.
     */
    public static void requestUsageAccess(Activity activity, boolean firstRequest) {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                showUsageAccessNotification(activity, firstRequest);
            } else {
                NotificationHelper.cancelNotification(activity.getApplicationContext());
                Intent intent = activity.getIntent();
                // setFlags replaces any flags already on the activity's intent, which is changed
                // in place; reorder-to-front brings an existing instance forward.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivityForResult(intent, firstRequest ? 5346 : 5347);
            }
        } catch (Exception e) {
            PrivonorLogger.logException("Pokemon", e);
        }
    }

    public static void showUsageAccessNotification(Activity activity, boolean firstRequest) {
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // On API 26+ a notification needs an existing channel, so the default channel is ensured
        // before the builder is tied to that channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.ensureDefaultChannel(activity);
            builder = new Notification.Builder(activity, "playtime_default");
        } else {
            builder = new Notification.Builder(activity);
        }
        Bitmap appIcon = IconLoader.getIconForPackage(activity, activity.getPackageName());
        Intent intent = activity.getIntent();
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Different request codes keep the first-request and later PendingIntents distinct.
        PendingIntent pi = PendingIntent.getActivity(activity,
                firstRequest ? 5346 : 5347,
                intent,
                PendingIntentUtils.getPendingIntentFlagsCompat());
        builder.setSmallIcon(DrawableResources.notificationIcon)
                .setContentText(activity.getString(StringResources.usageAccessNotificationText, activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString()))
                .setContentTitle(activity.getString(StringResources.usageAccessNotificationTitle))
                .setContentIntent(pi)
                .setAutoCancel(true);

        // The icon lookup may return null; the large icon is then left unset.
        if (appIcon != null) {
            builder.setLargeIcon(appIcon);
        }
        // The fixed id 17789 means a repeat call replaces the earlier notification instead of
        // adding a second one.
        notificationManager.notify(17789, builder.build());
    }

    /**
     * Acts only below API 29, and only when the config preference equals "show" ignoring case; a
     * missing or other value does nothing. The runnable is posted on the calling thread's looper
     * 700 ms later, so the caller must be on a looper thread. Any throwable, including one from
     * reading preferences, is reported as an error and not rethrown.
     */
    public void maybeShowHeadsUpNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return;
        }

        try {
            String showHeadsUpNotification = SharedPreferencesProvider.getString(context, "config_HeadsUpNotificationVisibility", "");

            if (context != null && "show".equalsIgnoreCase(showHeadsUpNotification)) {
                final Context appContext = context.getApplicationContext();
                Handler handler = new Handler(Looper.myLooper());
                Runnable runnable = new UsageNotificationRunnable(this, appContext);

                handler.postDelayed(runnable, 700);
            }
        } catch (Throwable e) {
            ErrorReport.create("usage-permission-manager")
                    .setSeverity(Severity.ERROR)
                    .setMessage("Showing Usage Access Notification Failed With PackageName.")
                    .setThrowable(e)
                    .send();
        }
    }

    /**
     * Request usage permission.
     *
     * @param context       the context
     * @param privonorParams the privonor parameters
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void requestUsagePermission(final Context context, final PrivonorParams privonorParams) {
        // Already granted: report success at once, start no timer and open no settings screen.
        if (SdkUtils.isUsagePermissionGranted(context)) {
            if (callback != null) {
                callback.onUsagePermissionAccepted();
            }
        } else {
            // A second call while polling skips this block and only reopens the settings screen.
            if (timer == null) {
                timer = new Timer();
                // Runs on the Timer's own thread every 500 ms after a 1000 ms delay. checks counts
                // finished runs and is compared before it is incremented.
                timer.scheduleAtFixedRate(new TimerTask() {
                    private int checks = 0;

                    @Override
                    public void run() {
                        try {
                            if (SdkUtils.isUsagePermissionGranted(context)) {
                                timer.cancel();
                                timer.purge();
                                timer = null;
                                // On success the callback is not called here; it is passed to
                                // UsagePermissionTask with the params, and activity tracking is
                                // started right after.
                                new UsagePermissionTask("supa", callback, privonorParams).execute(context);
                                BaseAppTrackingSetup.startAppActivityTracking(context);
                            } else if (checks >= maxChecks) {
                                timer.cancel();
                                timer.purge();
                                timer = null;
                                if (callback != null) {
                                    callback.onUsagePermissionError(new PrivonorException("timed out"));
                                }
                            }
                        } catch (Exception e) {
                            // Any failure while checking or starting follow-up work stops polling
                            // and reports the exception through the callback.
                            PrivonorLogger.logException("Pokemon", e);
                            if (timer != null) {
                                timer.cancel();
                                timer.purge();
                                timer = null;
                            }
                            if (callback != null) {
                                callback.onUsagePermissionError(new PrivonorException(e));
                            }
                        }
                        // Incremented after every run, including the one that stopped the timer.
                        checks++;
                    }
                }, 1000, 500);
            }
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);

            // From API 29 the package URI points the screen at this app's own entry.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            }

            // NEW_TASK is needed because the context may not be an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);

            try {
                // The heads-up notification is scheduled before the launch, so it is posted even
                // if every launch below fails; it catches its own errors.
                maybeShowHeadsUpNotification(context);

                context.startActivity(intent);
            } catch (Throwable e) {
                // The fallbacks run in order: the same action without package data, then the
                // SubSettings component, then the security settings activity. A failure of the
                // last one propagates to the caller, and the timer keeps polling.
                try {
                    Intent i = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);

                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);

                    context.startActivity(i);

                    PrivonorLogger.warnWithThrowable("Privonor", "Usage Permission Redirect Failed With PackageName", e);
                } catch (Throwable throwable) {
                    Intent i = new Intent();
                    i.setComponent(new ComponentName("com.android.settings", "com.android.settings.SubSettings"));
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);

                    try {
                        context.startActivity(i);
                    } catch (Throwable t) {
                        Intent sub = new Intent();
                        sub.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$SecuritySettingsActivity"));
                        sub.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);

                        context.startActivity(sub);
                    }
                }
            }
        }
    }
}
