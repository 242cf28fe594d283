/*
 * What the SDK's tests and its example share: the backend stand-in with the SDK pointed at it (the system
 * property privonor.backend), the SDK's process-wide state reset, an init listener that records the outcome,
 * usage access (the OS app-op), the state usage collection starts from, WorkManager on the calling thread, and
 * waiting while the main looper runs.
 */
package io.privonor.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Process;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.Schedulers;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import backend.SdkBackendServer;

public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    /** Starts the stand-in, points the SDK at it and forgets what an earlier run in this JVM left in the SDK. */
    public static SdkBackendServer startBackend() throws Exception {
        BackendApi.instance = null;
        SdkInitTask.initialized.set(false);
        SdkInitTask.initializing.set(false);
        SdkInitTask.initListeners.listeners.clear();
        ProtectionInitTask.initialized.set(false);
        ProtectionInitTask.initializing.set(false);
        AppListStore.helper = null;
        NotificationHelper.engageRunning.set(false);
        if (BaseAppTrackingSetup.tracker != null) {
            BaseAppTrackingSetup.tracker.shutdownNow();
            BaseAppTrackingSetup.tracker = null;
        }
        PrivonorPackageInstallReceiver.registered = null;
        WorkManagerImpl.setDelegate(null);
        PrivonorLogger.remoteLogClient.set(null);
        // The battery state Android always holds as a sticky broadcast (init reads it for the remote log client).
        context().sendStickyBroadcast(new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 80).putExtra("scale", 100).putExtra("status", 3));
        // Robolectric's package manager answers only icons set on it; Android answers the app's own (default) icon.
        android.content.pm.PackageManager pm = context().getPackageManager();
        shadowOf(pm).setApplicationIcon(context().getPackageName(), context().getApplicationInfo().loadIcon(pm));
        SdkBackendServer server = new SdkBackendServer();
        System.setProperty("privonor.backend", server.baseUrl());
        return server;
    }

    /** init2 as a host calls it; waits for the listener and the unzipped bundle and returns the user UUID. */
    public static String init(Context context, SdkBackendServer server) throws Exception {
        Outcome outcome = new Outcome();
        SdkInitTask.init2(context, "hash-1", new Privonor.Options().setExternalUserId("ext-7"), outcome);
        waitUntil(outcome::done);
        waitUntil(() -> SharedPreferencesProvider.getInt(context, "n", 0) == server.bundleVersion
                && !SharedPreferencesProvider.getBoolean(context, "ba", true));
        return SharedPreferencesProvider.getString(context, "f", null);
    }

    /** The user grants usage access or has not (yet): the OS app-op state as Robolectric keeps it (granted unless set). */
    public static void setUsageAccess(Context context, boolean granted) {
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
    }

    /** The device reports seconds of foreground use of packageName, ending now (sendAppUsage, synchronous). */
    public static void use(Context context, String packageName, long seconds) throws Exception {
        long now = System.currentTimeMillis();
        BackendApi.getInstance(context).sendAppUsage(context, java.util.Collections.singleton(
                new AppActivityLogEntry(packageName, now - seconds * 1000, now)), false, new BackendRequest(context));
    }

    /** Records what a backend call answered (a BackendRequest, or a reward, payout or campaign listener); await takes it. */
    public static final class Heard extends BackendRequest
            implements PrivonorRewardListener, PrivonorPayoutListener, PrivonorCampaignListener {
        public volatile Object got;

        public Heard(Context context) {
            super(context);
        }

        @Override
        public void onResponse(org.json.JSONObject response) {
            got = response;
        }

        @Override
        public void onError(HttpError error) {
            got = error;
        }

        public <T> T await(Class<T> type) throws Exception {
            waitUntil(() -> got != null);
            Object answer = got;
            got = null;
            if (!type.isInstance(answer)) {
                throw new AssertionError("expected a " + type.getSimpleName() + ", heard " + answer);
            }
            return type.cast(answer);
        }

        public void onUserReceivesReward(PrivonorRewardResponse response) {
            got = response;
        }

        public void onUserReceivesRewardError(PrivonorRewardResponseError error) {
            got = error;
        }

        public void onPayoutExecuted(int coins) {
            got = coins;
        }

        public void onPayoutError(PrivonorPayoutError error) {
            got = error;
        }

        public void onCampaignsReceived(PrivonorCampaignResponse response) {
            got = response;
        }

        public void onCampaignsReceivedError(PrivonorCampaignResponseError error) {
            got = error;
        }
    }

    /**
     * The state usage collection runs in: pkg installed (a campaign the stand-in offers; AoFlag lets the device fetch
     * its installed campaigns), the user's init, terms accepted, then the next start's init and its startup tasks
     * done (pkg stored as a partner app, a first collection made). Usage access stays as Robolectric has it: granted.
     */
    public static void startUsageCollection(Context context, SdkBackendServer server, String pkg) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.firstInstallTime = System.currentTimeMillis() - 86400000L;
        shadowOf(context.getPackageManager()).installPackage(info);
        server.users.get(init(context, server)).put("AoFlag", true);
        SdkUtils.acceptTermsOfService(context, null, null);
        init(context, server);
        waitUntil(() -> AppListStore.getPartnerApp(context, pkg) != null && SharedPreferencesProvider.getLong(context, "q", 0) > 0);
    }

    /** WorkManager as the SDK finds it, on the calling thread (workers once the main looper runs), database in memory. */
    public static WorkManager synchronousWorkManager(Context context) {
        Executor now = Runnable::run;
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, new Configuration.Builder().setExecutor(now)
                .setTaskExecutor(now).build(), new WorkManagerTaskExecutor(now), true));
        return WorkManager.getInstance(context);
    }

    /** Lets enqueued work run as if its delay (initial or backoff) had passed. */
    public static void passWorkDelays(Context context) {
        WorkManagerImpl work = WorkManagerImpl.getInstance(context);
        for (WorkSpec spec : work.getWorkDatabase().workSpecDao().getAllEligibleWorkSpecsForScheduling(100)) {
            work.getWorkDatabase().workSpecDao().setPeriodStartTime(spec.id, 1L);
        }
        Schedulers.schedule(work.getConfiguration(), work.getWorkDatabase(), work.getSchedulers());
        ShadowLooper.idleMainLooper();
    }

    /** The host opens the offerwall after init; returns it once its page is loaded. */
    public static PrivonorActivity openOfferwall() throws Exception {
        PrivonorActivity activity = org.robolectric.Robolectric.buildActivity(PrivonorActivity.class).setup().get();
        waitUntil(() -> shadowOf(activity.webView).getLastLoadedUrl() != null);
        return activity;
    }

    /** The device has pkg (the app itself, or another it installs) with a 48x48 icon of one colour. */
    public static void installApp(Context context, String pkg, int color) {
        if (!pkg.equals(context.getPackageName())) {
            android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new android.content.pm.ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(context.getPackageManager()).installPackage(info);
        }
        android.graphics.Bitmap icon = android.graphics.Bitmap.createBitmap(48, 48, android.graphics.Bitmap.Config.ARGB_8888);
        icon.eraseColor(color);
        shadowOf(context.getPackageManager()).setApplicationIcon(pkg, new android.graphics.drawable.BitmapDrawable(context.getResources(), icon));
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The unzipped offerwall page, or null while there is none. */
    public static String page(Context context) throws Exception {
        File page = new File(SdkUtils.JSBundle.getDirectory(context), PrivonorActivity.BUNDLE_ENTRY);
        return page.isFile() ? new String(Files.readAllBytes(page.toPath()), "UTF-8") : null;
    }

    /** Records how an init ended. */
    public static final class Outcome implements PrivonorInitialisationListener {
        public volatile boolean finished;
        public volatile Exception error;

        @Override
        public void onInitialisationFinished() {
            finished = true;
        }

        @Override
        public void onInitialisationError(Exception exception) {
            error = exception;
        }

        public boolean done() {
            return finished || error != null;
        }

        @Override
        public String toString() {
            return finished ? "finished" : error != null ? "error: " + error : "pending";
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached");
    }
}
