/*
 * The offerwall page's calls into ActivityNotifier, made as the page makes them on the bridge of the offerwall
 * opened after init against the backend stand-in (Robolectric's WebView runs no JavaScript), by kind: preferences
 * and configs, terms acceptance, notifications and channels, toasts and snackbars, clicks, S2S tracking, partner apps.
 */
package io.privonor.sdk;

import static io.privonor.sdk.SdkTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.TextView;

import com.all.giftplay.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.SdkBackendServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityNotifierTest {

    /**
     * Package name that the tests pair with server.campaigns.get(0). IconLoaderTest and
     * NotificationsAndToastsTest import it, so changing it changes those tests too.
     */
    static final String PUZZLE = "com.example.puzzle";

    private SdkBackendServer server;
    private final Context context = SdkTestSupport.context();
    private String user;
    private PrivonorActivity activity;
    /**
     * The object the offerwall's WebView exposes under JS_INTERFACE. The tests call its methods
     * directly, with the same arguments the page's script would pass.
     */
    private ActivityNotifier page;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startBackend();
        // These configs are put before init so that init's reply carries them to the device.
        // 5000000000 is above Integer.MAX_VALUE (2147483647), so only getConfigLong below can read
        // it back whole.
        server.configs.put("RewardMultiplier", 1.5);
        server.configs.put("DailyCapMillis", 5000000000L);
        server.configs.put("UseLegacyProtection", true);
        // init returns the user UUID that the backend keyed this user under; getUserUUID must give
        // back the same value.
        user = SdkTestSupport.init(context, server);
        activity = SdkTestSupport.openOfferwall();
        // Robolectric's shadow keeps the interface objects added to the WebView, which is how the
        // test reaches the bridge without any JavaScript running.
        page = (ActivityNotifier) shadowOf(activity.webView).getJavascriptInterface(PrivonorActivity.JS_INTERFACE);
    }

    @After
    public void tearDown() {
        // setUp starts a new backend for each test, so stopping it here keeps one test's recorded
        // requests out of the next.
        server.stop();
    }

    /** The partner apps as the page passes them: the stand-in's campaigns and one entry without a package. */
    static String partnerApps(SdkBackendServer server) {
        // The JSONArray constructor wraps each campaign map as a JSON object. The appended empty
        // JSONObject has no keys at all, not even PackageName.
        return new JSONArray(server.campaigns).put(new JSONObject()).toString();
    }

    @Test
    public void preferencesAndConfigs() {
        // Each setter is read back by the getter of the same type. The defaults passed to the
        // getters (null, 0, false) differ from the stored values, so a value that was not saved
        // would fail the assertion.
        page.setSharedPreferencesString("tab", "offers");
        page.setSharedPreferencesInt("visits", 3);
        page.setSharedPreferencesLong("seenAt", 1700000000000L);
        page.setSharedPreferencesFloat("scroll", 0.5f);
        page.setSharedPreferencesBoolean("intro", true);
        assertEquals("offers", page.getSharedPreferencesString("tab", null));
        assertEquals(3, page.getSharedPreferencesInt("visits", 0));
        assertEquals(1700000000000L, page.getSharedPreferencesLong("seenAt", 0));
        // A delta of 0 demands an exact float; 0.5f is exactly representable, so this is safe to
        // compare.
        assertEquals(0.5f, page.getSharedPreferencesFloat("scroll", 0), 0);
        assertTrue(page.getSharedPreferencesBoolean("intro", false));

        // Currency and TermsVersion are not put in setUp, so these values come from what the
        // backend sends by default. getConfig and getConfigString are expected to agree on the
        // same key.
        assertEquals("Coins", page.getConfigString("Currency", "rewards"));
        assertEquals("Coins", page.getConfig("Currency", "rewards"));
        assertEquals(1, page.getConfigInt("TermsVersion", 0));
        assertEquals(1.5f, page.getConfigFloat("RewardMultiplier", 0), 0);
        assertEquals(5000000000L, page.getConfigLong("DailyCapMillis", 0));
        assertTrue(page.getConfigBoolean("UseLegacyProtection", false));
        assertEquals("Offerwall", page.getConfigString("bundle_Title", null));
        assertEquals(user, page.getUserUUID());
        assertEquals("ext-7", page.getExternalUserID());
        assertFalse(page.isFraudBlocked());
        assertFalse(page.advanceOfferwallAvailable());
    }

    @Test
    public void acceptingTheTermsTellsTheBackend() throws Exception {
        // This holds a reference to the backend's live list of posted init bodies, so its length
        // can be checked again after later calls without looking it up again. It holds 1 after
        // setUp's init.
        JSONArray inits = server.users.get(user).getJSONObject("Posted").getJSONArray("init");
        assertTrue(page.shouldAskTOS());
        // Declining keeps the terms pending and posts nothing, so the count stays at 1.
        page.acceptTOS(false, "network-1", "channel-1");
        assertTrue(page.shouldAskTOS());
        assertEquals(1, inits.length());

        // Accepting stops the prompt and posts a second init, bringing the count to 2. Some
        // request must carry the ua_network parameter "network-1", and the backend records the
        // terms as accepted.
        page.acceptTOS(true, "network-1", "channel-1");
        assertFalse(page.shouldAskTOS());
        assertEquals(2, inits.length());
        assertTrue(server.requests.stream().anyMatch(r -> "network-1".equals(r.param("ua_network"))));
        assertTrue(server.users.get(user).getJSONObject("Terms").getBoolean("Accepted"));
    }

    @Test
    public void notificationsAndChannels() {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The hex text "#FF0000" must become Color.RED, and the JSON array text "[0,200,100,200]"
        // must become the long vibration pattern checked below.
        page.createNotificationChannel("offers", "Offers", "New offers", NotificationManager.IMPORTANCE_HIGH, false,
                null, "#FF0000", Notification.VISIBILITY_PUBLIC, true, "[0,200,100,200]");
        NotificationChannel channel = manager.getNotificationChannel("offers");
        assertEquals("Offers", channel.getName());
        assertEquals("New offers", channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals(Color.RED, channel.getLightColor());
        assertArrayEquals(new long[]{0, 200, 100, 200}, channel.getVibrationPattern());

        // The page passes its arguments by position: 2 content text, 3 expanded text, 6 category, 7 title, 8 number.
        assertEquals(7, page.showNotification(7, "Play 5 minutes", "Play 5 minutes of Puzzle Quest to earn 50 Coins",
                null, "offers", "promo", "Puzzle Quest is ready", 2, true, 1, false, 0, null, 0, false, null, "#3F51B5",
                false, null, false, 0, false, true, 0, false, 0, 0, 0, null, false, "[{\"tab\":\"offers\"}]",
                "[{\"icon\":17301543,\"title\":\"Play\",\"extras\":[{\"tab\":\"play\"}]}]", 1));
        // showNotification returns the id it posted under, so the notification is looked up by
        // that same 7.
        Notification shown = shadowOf(manager).getNotification(7);
        assertEquals("Puzzle Quest is ready", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Play 5 minutes", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Play 5 minutes of Puzzle Quest to earn 50 Coins",
                shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(2, shown.number);
        // Each JSON array of extras becomes intent extras. {"tab":"offers"} goes on the content
        // intent, and the action's {"tab":"play"} goes on that action button's intent.
        assertEquals("offers", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("tab"));
        assertEquals("play", shadowOf(shown.actions[0].actionIntent).getSavedIntent().getStringExtra("tab"));

        // The arguments 10 and 3 near the end are expected to become the progress maximum and the
        // current progress, as the EXTRA_PROGRESS assertions show.
        assertEquals(8, page.showProgressNotification(8, "offers", null, "Installing Puzzle Quest", 0, false, 0, false,
                0, null, 0, false, null, null, false, null, true, 0, false, true, 0, false, 0, 0, 0, null, false, 10, 3, false));
        Notification progress = shadowOf(manager).getNotification(8);
        assertEquals("Installing Puzzle Quest", progress.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(3, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(10, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        assertEquals(9, page.showSimpleNotification(9, "offers", "Welcome", "Your first offer is waiting", null));
        assertEquals("Welcome", shadowOf(manager).getNotification(9).extras.getString(Notification.EXTRA_TITLE));

        // Only id 7 is cancelled; 8 and 9 are left posted.
        page.cancelNotification(7);
        assertNull(shadowOf(manager).getNotification(7));
        // Robolectric's notification manager marks a deleted channel instead of forgetting it,
        // hence isChannelDeleted.
        page.deleteNotificationChannel("offers");
        assertTrue(shadowOf(manager).isChannelDeleted("offers"));
    }

    @Test
    public void toastsAndSnackbars() {
        // ShadowToast records every toast shown, so its text can be checked without a display.
        page.showToast("Welcome back", false);
        assertEquals("Welcome back", ShadowToast.getTextOfLatestToast());
        // Gravity.TOP with offsets 0 and 40 must reach the Toast itself, as getGravity shows.
        page.showAdvancedToast("Offer saved", true, Gravity.TOP, 0, 40, 0f, 0f);
        assertEquals("Offer saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.TOP, ShadowToast.getLatestToast().getGravity());

        page.showSnackbar("Saved", false);
        // The snackbar appears only after work posted to the main looper runs, so the looper is
        // idled before its views are looked up in the activity.
        ShadowLooper.idleMainLooper();
        assertEquals("Saved", ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        // "#FF00FF" must turn the action text Color.MAGENTA. The quoted "'reward'" is passed
        // through unchanged, so a click evaluates onSnackbarClick('reward'); in the offerwall
        // WebView.
        page.showAdvancedSnackbar("Reward ready", true, "Open", "#FF00FF", "'reward'");
        ShadowLooper.idleMainLooper();
        TextView action = activity.findViewById(R.id.snackbar_action);
        assertEquals("Open", action.getText().toString());
        assertEquals(Color.MAGENTA, action.getCurrentTextColor());
        action.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("onSnackbarClick('reward');", shadowOf(activity.webView).getLastEvaluatedJavascript());
    }

    /** The hidden WebView of the click just started; Robolectric's loads nothing, so the test plays its pages. */
    private WebView clickView(String url) {
        // Idling runs the posted work that adds the hidden view as child 0 of clickContainer. The
        // assertion also checks that the view started on the tracking URL.
        ShadowLooper.idleMainLooper();
        WebView view = (WebView) activity.clickContainer.getChildAt(0);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        return view;
    }

    @SuppressWarnings("deprecation")
    @Test
    public void installClickOpensTheStoreLinkItReaches() {
        String url = server.baseUrl() + "/track/puzzle";
        // The click loads the tracking URL in a hidden WebView. Below, the test plays that page's
        // redirect to the store link by handing it to the view's client.
        page.onClickInstall(url, PUZZLE, "tg-1", "click-1", "camp-1");
        WebView view = clickView(url);
        // Returning true means the client handles the store link itself. It starts an ACTION_VIEW
        // intent for it and then removes the hidden view, leaving the container empty.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "market://details?id=" + PUZZLE));
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=" + PUZZLE, opened.getDataString());
        assertEquals(0, activity.clickContainer.getChildCount());

        // An auto click follows the same redirect but starts no activity. Its hidden view is still
        // removed afterwards.
        page.executeAutoClick(url);
        view = clickView(url);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "market://details?id=" + PUZZLE);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, activity.clickContainer.getChildCount());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void failedInstallClickIsReported() throws Exception {
        page.acceptTOS(true);
        String url = server.baseUrl() + "/track/puzzle";
        page.onClickInstall(url, PUZZLE, "tg-1", "click-1", "camp-1");
        WebView view = clickView(url);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. The error must post a failed-click report under
        // targeting group tg-1, whose body names the click, the campaign and the package, and must
        // open nothing.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "host not found", url);
        // The report is posted off the calling thread, so the test polls until the backend has it.
        waitUntil(() -> !server.received("/failed-campaign-click/targeting-group/tg-1/").isEmpty());
        String body = server.received("/failed-campaign-click/").get(0).body;
        assertTrue(body, body.contains("click-1") && body.contains("camp-1") && body.contains(PUZZLE));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void s2sClickAndViewArePosted() throws Exception {
        page.acceptTOS(true);
        // Saving the partner apps first gives AppListStore a PartnerApp record for PUZZLE, which
        // is where the click and view ids end up.
        page.savePartnerAppsToDatabase(partnerApps(server));
        JSONObject puzzle = server.campaigns.get(0);
        String campaign = puzzle.getString("CampaignUUID");
        page.trackS2SClick("click-9", campaign, PUZZLE);
        page.trackS2SView("view-9", campaign, PUZZLE);
        // Both posts are asynchronous; the wait also requires exactly one request for each.
        waitUntil(() -> server.received("/click/" + campaign).size() == 1 && server.received("/view/" + campaign).size() == 1);
        assertTrue(server.received("/click/" + campaign).get(0).body.contains(puzzle.getString("CreativeSetUUID")));
        PartnerApp app = AppListStore.getPartnerApp(context, PUZZLE);
        assertEquals("click-9", app.getClickUuid());
        assertEquals("view-9", app.getViewUuid());
    }

    @Test
    public void partnerAppsAndRewardConfigsAreStored() throws Exception {
        page.acceptTOS(true);
        page.savePartnerAppsToDatabase(partnerApps(server));
        assertEquals(2, AppListStore.getPartnerApps(context).size());
        assertEquals("Puzzle Quest", AppListStore.getPartnerApp(context, PUZZLE).getName());

        // The page passes "undefined" for a missing view id, and it must be stored as null, not as
        // that text.
        page.registerPartnerAppInstallClick(PUZZLE, 1700000000000L, "click-2", "undefined");
        PartnerApp app = AppListStore.getPartnerApp(context, PUZZLE);
        assertEquals(1700000000000L, app.installClicked);
        assertEquals("click-2", app.getClickUuid());
        assertNull(app.getViewUuid());

        // With no usage yet, level 0 and 60000 ms remaining put the first of the two reward
        // entries at 60000 ms.
        page.saveRewardConfigsAfterInstall(server.campaigns.get(0).toString());
        assertEquals(2, AppListStore.getRewardEntries(context, PUZZLE).size());
        assertEquals(0, page.getCurrentRewardLevel(PUZZLE));
        assertEquals(60000L, page.getRemainingTimeUntilNextReward(PUZZLE));
        long now = System.currentTimeMillis();
        // A single session from now-61000 to now reports 61000 ms of use. That passes the 60000 ms
        // step, giving level 1. The remaining 539000 implies the next step at 61000 + 539000 =
        // 600000 ms.
        new ModernUsageCollector().sendUsage(context, new java.util.TreeSet<>(java.util.Collections.singleton(
                new AppActivityLogEntry(PUZZLE, now - 61000, now))));
        waitUntil(() -> AppListStore.getPartnerApp(context, PUZZLE).getUsage() == 61000L);
        assertEquals(1, page.getCurrentRewardLevel(PUZZLE));
        assertEquals(539000L, page.getRemainingTimeUntilNextReward(PUZZLE));

        // PUZZLE is not installed in this test, and startApp is expected to open its store link
        // instead.
        page.startApp(PUZZLE);
        assertEquals("market://details?id=" + PUZZLE, shadowOf(activity).getNextStartedActivity().getDataString());

        // A refresh must post the app list once and reload the WebView once; the reload happens
        // asynchronously, so the test waits for it.
        page.onRefresh();
        waitUntil(() -> shadowOf(activity.webView).getReloadInvocations() == 1);
        assertEquals(1, server.received("/applist").size());
    }
}
