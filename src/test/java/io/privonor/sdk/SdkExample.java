/*
 * The SDK's example (not a test): under Robolectric it plays the host app. It starts the SDK backend stand-in,
 * points the SDK at it, calls SdkInitTask.init2 and waits for the listener, then prints the outcome, what init
 * stored (user UUID, external user id, configs, bundle version, the unzipped page); the offerwall opened, a PNG of it
 * in the build dir and a few calls of its page with their results; then the campaigns, a click and
 * some use, the reward, a payout and one event with their answers; usage access asked for and granted, the next
 * start's startup tasks and a few app switches collected; and the calls the stand-in got.
 */
package io.privonor.sdk;

import static io.privonor.sdk.SdkTestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.work.WorkManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import backend.SdkBackendServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SdkExample {

    @Test
    public void run() throws Exception {
        SdkBackendServer server = SdkTestSupport.startBackend();
        // The printed base URL is where the SDK sends its requests during the run.
        System.out.println("SDK backend stand-in at " + server.baseUrl() + " (system property privonor.backend)");
        Context context = SdkTestSupport.context();

        SdkTestSupport.Outcome outcome = new SdkTestSupport.Outcome();
        System.out.println("== init2(context, \"example-sdk-hash\", externalUserId \"host-user-42\", listener)");
        SdkInitTask.init2(context, "example-sdk-hash", new Privonor.Options().setExternalUserId("host-user-42"), outcome);
        waitUntil(outcome::done);
        System.out.println("   listener: " + outcome);
        waitUntil(() -> SharedPreferencesProvider.getInt(context, "n", 0) == server.bundleVersion);
        System.out.println("   user UUID:        " + SharedPreferencesProvider.getString(context, "f", null));
        System.out.println("   external user id: " + SharedPreferencesProvider.getString(context, "g", null));
        // A TreeMap sorts the stored preferences by key, so the config_ entries print in a stable
        // order.
        for (Map.Entry<String, String> e : new TreeMap<>(SharedPreferencesProvider.getAll(context)).entrySet()) {
            if (e.getKey().startsWith("config_")) {
                System.out.println("   " + e.getKey() + " = " + e.getValue());
            }
        }
        System.out.println("   bundle version:   " + SharedPreferencesProvider.getInt(context, "n", 0));
        System.out.println("   page:             " + SdkTestSupport.page(context));
        offerwall(context);
        rewards(server, context);
        usage(server, context);
        // The event sent in rewards is posted asynchronously, so the listing waits until /event
        // has been received.
        waitUntil(() -> !server.received("/event").isEmpty());
        System.out.println("== the stand-in received:");
        for (SdkBackendServer.Received r : server.requests) {
            System.out.println("   " + r.method + " " + r.path);
        }
        server.stop();
    }

    /** The user consents; the host lists the campaigns, a click and some play earn coins, the host shows the reward,
     *  pays it out (twice: the second finds nothing due) and sends one event of its own. */
    private static void rewards(SdkBackendServer server, Context context) throws Exception {
        BackendApi api = BackendApi.getInstance(context);
        // One Heard serves every call in this method; each await takes the answer to the call just
        // made.
        SdkTestSupport.Heard heard = new SdkTestSupport.Heard(context);
        System.out.println("== the user grants usage access and accepts the terms (SdkUtils.acceptTermsOfService)");
        // Usage access and terms acceptance come first. Without them, the calls below are refused
        // with the messages RewardsTest checks.
        SdkTestSupport.setUsageAccess(context, true);
        SdkUtils.acceptTermsOfService(context, null, null);
        System.out.println("== fetchOfferwallCampaigns(context, true, listener)");
        api.fetchOfferwallCampaigns(context, true, heard);
        PrivonorCampaignResponse campaigns = heard.await(PrivonorCampaignResponse.class);
        System.out.println("   coins " + campaigns.getCoinsSum() + ", promotion " + campaigns.getPromoEvent());
        for (PrivonorPartnerApp app : campaigns.getPartnerApps()) {
            StringBuilder levels = new StringBuilder();
            // Each reward level prints as its seconds of use and its coin value, appended after
            // the app's name and package.
            for (RewardEntry level : app.getRewards()) {
                levels.append(", ").append(level.getSeconds()).append(" s: ").append(level.getValue()).append(" coins");
            }
            System.out.println("   " + app.getName() + " (" + app.getPackageName() + ")" + levels);
        }
        PrivonorPartnerApp app = campaigns.getPartnerApps().get(0);
        System.out.println("== sendCampaignClick(" + app.getName() + "), then 90 s of its use (sendAppUsage)");
        // With true and a listener, the click's answer is awaited and printed as JSON.
        api.sendCampaignClick(context, app.getClickUrl(), app.getCreativeSetUuid(), true, heard);
        System.out.println("   answer: " + heard.await(JSONObject.class));
        SdkTestSupport.use(context, app.getPackageName(), 90);
        System.out.println("== fetchUserReward(context, true, listener)");
        api.fetchUserReward(context, true, heard);
        System.out.println("   coins " + heard.await(PrivonorRewardResponse.class).getCoins());
        // The second pass finds nothing due. Awaiting Object.class accepts either a
        // PrivonorPayoutError or the paid amount, and the ternary prints whichever arrived.
        for (int i = 0; i < 2; i++) {
            System.out.println("== requestPayout(context, true, listener)");
            api.requestPayout(context, true, heard);
            Object answer = heard.await(Object.class);
            System.out.println(answer instanceof PrivonorPayoutError ? "   error code " + ((PrivonorPayoutError) answer).getCode()
                    + ": " + ((PrivonorPayoutError) answer).getMessage() : "   paid out " + answer + " coins");
        }
        System.out.println("== sendEvent(context, \"level_up\", \"user\", {\"level\":3}, null, null, true)");
        api.sendEvent(context, "level_up", "user", new JSONObject().put("level", 3), null, null, true);
        waitUntil(() -> server.received("/event").stream().anyMatch(r -> r.body.contains("level_up")));
        JSONObject events = server.users.get(SharedPreferencesProvider.getString(context, "f", null)).getJSONObject("Posted");
        System.out.println("   stored: " + events.getJSONArray("event").getJSONObject(events.getJSONArray("event").length() - 1));
    }

    /** Usage access asked for and granted (Robolectric's app-op state), the host's next start with its startup tasks,
     *  then a few app switches (UsageStatsManager events, Robolectric's), each collected; what reached the stand-in. */
    private static void usage(SdkBackendServer server, Context context) throws Exception {
        String game = "com.example.pocketgame", browser = "com.example.browser";
        server.offer(game, "Pocket Game", 1, 5, 3, 10);
        PackageInfo installed = new PackageInfo();
        installed.packageName = game;
        shadowOf(context.getPackageManager()).installPackage(installed);
        server.users.get(SharedPreferencesProvider.getString(context, "f", null)).put("AoFlag", true);
        System.out.println("== usage access is off; new UsagePermissionManager(callback).requestUsagePermission(context, params)");
        SdkTestSupport.setUsageAccess(context, false);
        // A one-element array holds the callback's answer, because the anonymous callback can only
        // write to an effectively final variable.
        String[] heard = new String[1];
        new UsagePermissionManager(new PrivonorUsageManagerCallback() {
            @Override
            public void onUsagePermissionAccepted() {
                heard[0] = "accepted";
            }

            @Override
            public void onUsagePermissionError(PrivonorException e) {
                heard[0] = "error " + e.getMessage();
            }
        }).requestUsagePermission(context, new PrivonorParams.Builder().setPlacement("example").build());
        // The request opens an activity; getNextStartedActivity shows the intent it started.
        System.out.println("   opened: " + shadowOf((Application) context).getNextStartedActivity());
        System.out.println("== the user turns usage access on (ShadowAppOpsManager)");
        SdkTestSupport.setUsageAccess(context, true);
        // The callback fires only after access is turned on, so it is polled. The last request to
        // the init path shows the init that followed the grant.
        waitUntil(() -> heard[0] != null);
        System.out.println("   callback: " + heard[0] + ", after the grant went out with a new init: "
                + server.received("/sdk/example-sdk-hash/").get(server.received("/sdk/example-sdk-hash/").size() - 1).path);

        ShadowUsageStatsManager events = shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE));
        // A usage record for the browser, first seen a day ago and last seen an hour ago, with
        // 2400000 ms (40 minutes) in the foreground, is in place before the restart.
        events.addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(browser)
                .setFirstTimeStamp(System.currentTimeMillis() - 86400000L).setLastTimeStamp(System.currentTimeMillis() - 3600000L)
                .setTotalTimeInForeground(2400000L).build());
        System.out.println("== the host starts again: init2, then the startup tasks");
        long restart = System.currentTimeMillis();
        SdkTestSupport.Outcome outcome = new SdkTestSupport.Outcome();
        SdkInitTask.init2(context, "example-sdk-hash", new Privonor.Options().setExternalUserId("host-user-42"), outcome);
        // The restart counts as done once the listener has answered, the game is stored as a
        // partner app, and the long under "q" has reached the restart time.
        waitUntil(() -> outcome.done() && AppListStore.getPartnerApp(context, game) != null
                && SharedPreferencesProvider.getLong(context, "q", 0L) >= restart);
        System.out.println("   listener: " + outcome + "; app list sent: " + server.received("/applist").size() + ", usage history: "
                + server.received("/usage_history").get(0).body);
        for (RewardEntry level : AppListStore.getRewardEntries(context, game)) {
            System.out.println("   partner app " + game + " level " + level.getLevel() + ": " + level.getSeconds() + " s, " + level.getValue() + " coins");
        }
        // This prints the WorkManager state of the unique work named IdleDeviceWorker after the
        // restart.
        System.out.println("   IdleDeviceWorker: " + WorkManager.getInstance(context).getWorkInfosForUniqueWork("IdleDeviceWorker").get());

        System.out.println("== app switches, each followed by UsageCollectorFactory.getInstance().collectUsage(context)");
        // Each pass makes one switch to the game and back. The browser goes to the background and
        // the game to the foreground at start, which is 10 ms after the long under "q"; they swap
        // back at stop. For example, with 1500 ms the switch runs from q+10 to q+1510. The sleep
        // lasts until q+1520, so both events lie in the past when collectUsage runs. The 500 ms
        // pause gives any send time to land, and a larger /usage count than before the pass counts
        // as sent.
        for (long ms : new long[]{1500, 800, 2000}) {
            int sent = server.received("/usage").size();
            long start = SharedPreferencesProvider.getLong(context, "q", 0L) + 10L, stop = start + ms;
            events.addEvent(browser, start, UsageEvents.Event.MOVE_TO_BACKGROUND);
            events.addEvent(game, start, UsageEvents.Event.MOVE_TO_FOREGROUND);
            events.addEvent(game, stop, UsageEvents.Event.MOVE_TO_BACKGROUND);
            events.addEvent(browser, stop, UsageEvents.Event.MOVE_TO_FOREGROUND);
            Thread.sleep(stop + 10L - System.currentTimeMillis());
            UsageCollector.UsageCollectorFactory.getInstance().collectUsage(context);
            Thread.sleep(500L);
            System.out.println("   Pocket Game " + ms + " ms, then the browser: " + (server.received("/usage").size() > sent
                    ? "sent, " + AppListStore.getPartnerApp(context, game).getUsage() + " ms counted" : "not sent"));
        }
        System.out.println("== the stand-in holds (fetchUsage):");
        SdkTestSupport.Heard fetched = new SdkTestSupport.Heard(context);
        BackendApi.getInstance(context).fetchUsage(context, false, fetched);
        System.out.println("   " + fetched.await(JSONObject.class));
    }

    /** The host opens the offerwall after init; a PNG of it goes to the build dir; its page makes a few calls. */
    private static void offerwall(Context context) throws Exception {
        System.out.println("== the host opens the offerwall (PrivonorActivity)");
        // openOfferwall returns the started activity with the page from init loaded in its
        // WebView.
        PrivonorActivity activity = SdkTestSupport.openOfferwall();
        ShadowWebView web = shadowOf(activity.webView);
        System.out.println("   WebView loaded " + web.getLastLoadedUrl() + ", bridge " + PrivonorActivity.JS_INTERFACE);
        ActivityNotifier page = (ActivityNotifier) web.getJavascriptInterface(PrivonorActivity.JS_INTERFACE);
        // Robolectric's WebView runs no JavaScript, so the example calls the bridge methods
        // itself, as the page would.
        System.out.println("== the page's calls (Robolectric's WebView runs no JavaScript: the example makes them)");
        System.out.println("   getConfigString(\"bundle_Title\", \"Offerwall\") = " + page.getConfigString("bundle_Title", "Offerwall"));
        System.out.println("   getUserUUID() = " + page.getUserUUID() + ", getExternalUserID() = " + page.getExternalUserID());
        System.out.println("   getConfigString(\"Currency\", \"rewards\") = " + page.getConfigString("Currency", "rewards"));
        System.out.println("   shouldAskTOS() = " + page.shouldAskTOS() + ", isFraudBlocked() = " + page.isFraudBlocked());
        System.out.println("   getDisplayResolution() = " + page.getDisplayResolution() + ", getLanguage() = " + page.getLanguage()
                + ", getNetworkConnectionType() = " + page.getNetworkConnectionType());
        page.showToast("Welcome back!", false);
        System.out.println("   showToast(\"Welcome back!\", false): toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        // The channel created here is the one the notification below uses. The returned id finds
        // the posted notification in the shadow NotificationManager.
        page.createNotificationChannel("offers", "Offers", "New offers", 4, false, null, "#3F51B5", 1, true, null);
        int id = page.showSimpleNotification(1, "offers", "Puzzle Quest", "Play 5 minutes to earn 50 Coins", "[{\"tab\":\"offers\"}]");
        Notification shown = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(id);
        System.out.println("   createNotificationChannel(\"offers\", ...), showSimpleNotification(1, \"offers\", ...) = " + id + ": \""
                + shown.extras.getString(Notification.EXTRA_TITLE) + "\" / \"" + shown.extras.getString(Notification.EXTRA_TEXT) + "\"");
        page.showSnackbar("3 new offers for you", true);
        // Running the main looper for a second lets the snackbar posted there be shown before the
        // screen is drawn.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        System.out.println("   showSnackbar(\"3 new offers for you\", true)");
        View root = activity.getWindow().getDecorView();
        // The decor view is drawn into an ARGB_8888 bitmap of its own size. The quality of 100 has
        // no effect on PNG output, which is lossless.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // robolectric.properties is loaded from the compiled test classes directory, and the PNG
        // goes into that directory's parent.
        File testClasses = new File(SdkExample.class.getClassLoader().getResource("robolectric.properties").toURI()).getParentFile();
        File png = new File(testClasses.getParentFile(), "sdk-offerwall.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screen written to " + png);
        // close from the bridge finishes the offerwall, as PrivonorActivityTest checks.
        page.close();
        System.out.println("   close(): offerwall finishing = " + activity.isFinishing());
    }
}
