/*
 * The SDK's own notifications and reward toasts after init against the backend stand-in: the usage-access
 * heads-up (NotificationHelper), the engage notification of an installed partner app after the page's refresh
 * (NotificationHelper), the reward toasts of both layouts the page asks for (ToastHelper), none of them while the
 * best play offerwall is allowed, and the reward notification in their place when the config asks for it.
 */
package io.privonor.sdk;

import static io.privonor.sdk.ActivityNotifierTest.PUZZLE;
import static io.privonor.sdk.SdkTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import backend.SdkBackendServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationsAndToastsTest {

    private SdkBackendServer server;
    private final Context context = SdkTestSupport.context();
    private ShadowNotificationManager notifications;
    private PrivonorActivity activity;
    private ActivityNotifier page;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startBackend();
        // Set before init so the config reaches the device; the engage notification test depends
        // on it.
        server.configs.put("EnableEngageNotification", true);
        SdkTestSupport.init(context, server);
        notifications = shadowOf(context.getSystemService(NotificationManager.class));
        activity = SdkTestSupport.openOfferwall();
        page = (ActivityNotifier) shadowOf(activity.webView).getJavascriptInterface(PrivonorActivity.JS_INTERFACE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void usageAccessHeadsUp() {
        NotificationHelper.showNotification(context);
        String app = SdkUtils.getAppName(context);
        // The heads-up is posted under the app name as its tag and the id 1144789018.
        // cancelNotification must remove that same tag and id.
        Notification shown = notifications.getNotification(app, 1144789018);
        assertEquals("playtime_default", shown.getChannelId());
        assertEquals("Earn rewards in " + app, shown.extras.getString(Notification.EXTRA_TITLE));
        // Both texts are built from the app name, and the body also names the Coins currency.
        assertEquals("Turn on usage access for " + app + " to start earning Coins.",
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        NotificationHelper.cancelNotification(context);
        assertNull(notifications.getNotification(app, 1144789018));
    }

    @Test
    public void engageNotificationForAnInstalledPartnerApp() throws Exception {
        // Terms are accepted and PUZZLE is installed before the partner apps are saved, so the
        // refresh finds an installed partner app to engage.
        page.acceptTOS(true);
        SdkTestSupport.installApp(context, PUZZLE, Color.BLUE);
        page.savePartnerAppsToDatabase(ActivityNotifierTest.partnerApps(server));
        page.onRefresh();
        // The engage notification is tagged with the package name and given id PUZZLE.hashCode() +
        // 4367. It is posted asynchronously, so the test polls for it.
        waitUntil(() -> notifications.getNotification(PUZZLE, PUZZLE.hashCode() + 4367) != null);
        Notification shown = notifications.getNotification(PUZZLE, PUZZLE.hashCode() + 4367);
        assertEquals("Your Coins are waiting", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Open Puzzle Quest to start earning.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent carries privonor_action "open_app" in its extras.
        assertEquals("open_app", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("privonor_action"));
        // Creating the notification must also send an app_engage_created event to the backend.
        waitUntil(() -> server.received("/event").stream().anyMatch(r -> r.body.contains("app_engage_created")));
    }

    @Test
    public void rewardToasts() {
        // The host package is installed with an icon, so the internal toast can fill its appIcon
        // view.
        SdkTestSupport.installApp(context, context.getPackageName(), Color.GREEN);
        page.showInternalRewardToast(50, context.getPackageName(), "GiftPlay");
        // The toast is shown through work posted to the main looper, so idling is needed before
        // ShadowToast sees it.
        ShadowLooper.idleMainLooper();
        View toast = ShadowToast.getLatestToast().getView();
        // The internal layout shows the reward as "+50", the given name and the host app's icon.
        assertEquals("+50", ((TextView) toast.findViewById(ViewIds.rewardText)).getText().toString());
        assertEquals("GiftPlay", ((TextView) toast.findViewById(ViewIds.toastText)).getText().toString());
        assertNotNull(((ImageView) toast.findViewById(ViewIds.appIcon)).getDrawable());

        SdkTestSupport.installApp(context, PUZZLE, Color.BLUE);
        page.showRewardToast(PUZZLE, 20, "camp-1", "Puzzle Quest");
        ShadowLooper.idleMainLooper();
        toast = ShadowToast.getLatestToast().getView();
        assertEquals("+20", ((TextView) toast.findViewById(ViewIds.rewardText)).getText().toString());
        assertEquals("Puzzle Quest", ((TextView) toast.findViewById(ViewIds.toastText)).getText().toString());
        // The partner layout uses partnerAppIcon instead of appIcon. A count of 2 confirms each
        // call showed exactly one toast.
        assertNotNull(((ImageView) toast.findViewById(ViewIds.partnerAppIcon)).getDrawable());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void noRewardToastsWhileTheBestPlayOfferwallIsAllowed() {
        SdkTestSupport.installApp(context, context.getPackageName(), Color.GREEN);
        // With config_BestPlayOfferwall set to "Allow", both kinds of reward toast must be
        // suppressed, leaving the count at 0.
        new SharedPreferencesProvider.PrefEditor().putString("config_BestPlayOfferwall", "Allow").save(context);
        SdkTestSupport.installApp(context, PUZZLE, Color.BLUE);
        page.showInternalRewardToast(50, context.getPackageName(), "GiftPlay");
        page.showRewardToast(PUZZLE, 20, "camp-1", "Puzzle Quest");
        ShadowLooper.idleMainLooper();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void rewardNotificationInsteadOfTheToastWhenConfigured() throws Exception {
        // With config_RewardNotification on, a reward shows a notification instead of a toast. The
        // partner apps are saved first so that the notification has Puzzle Quest's record for
        // PUZZLE.
        new SharedPreferencesProvider.PrefEditor().putBoolean("config_RewardNotification", true).save(context);
        page.savePartnerAppsToDatabase(ActivityNotifierTest.partnerApps(server));
        page.showRewardToast(PUZZLE, 20, "camp-1", "Puzzle Quest");
        ShadowLooper.idleMainLooper();
        assertEquals(0, ShadowToast.shownToastCount());
        // The reward notification is tagged "privonor_reward" with id PUZZLE.hashCode(). Its title
        // states the 20 Coins, and its text names the app.
        Notification shown = notifications.getNotification("privonor_reward", PUZZLE.hashCode());
        assertEquals("You earned 20 Coins", shown.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Puzzle Quest"));
    }
}
