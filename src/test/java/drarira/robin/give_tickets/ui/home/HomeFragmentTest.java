/*
 * The home tab through TabMainActivity against the backend stand-in: its daily-bonus states, the order-error
 * card, and each button's job.
 */
package drarira.robin.give_tickets.ui.home;

import static drarira.robin.give_tickets.AppTestSupport.HOUR;
import static drarira.robin.give_tickets.AppTestSupport.launch;
import static drarira.robin.give_tickets.AppTestSupport.startBackend;
import static drarira.robin.give_tickets.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.all.giftplay.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import backend.AppBackendServer;
import drarira.robin.give_tickets.ui.help_center.HelpCenterActivity;
import drarira.robin.give_tickets.ui.main.TabMainActivity;
import drarira.robin.give_tickets.ui.web.WebActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private AppBackendServer server;

    @After
    public void stopBackend() {
        server.stop();
    }

    /**
     * Stops any earlier server first, so the flag loop leaves only the newest running.
     * startBackend rewrites backend_url, so the newly launched activity talks to the new server.
     */
    private TabMainActivity open(JSONObject user) throws Exception {
        if (server != null) {
            server.stop();
        }
        server = startBackend(user);
        return launch();
    }

    /**
     * Builds a user whose dailyBonusTime lies the given hours before now. For example, 2 gives now
     * minus 7,200,000 ms; fractions are allowed and cut to whole milliseconds after multiplying.
     */
    private static JSONObject collectedHoursAgo(double hours) throws Exception {
        return new JSONObject().put("dailyBonusTime", System.currentTimeMillis() - (long) (hours * HOUR));
    }

    /**
     * Checks only the view's own visibility flag, unlike isShown, which also needs every ancestor
     * visible.
     */
    private static boolean shown(TabMainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Gives the drawable resource the card's background was inflated from, as recorded by
     * Robolectric, so tests can tell the bonus-due card from the countdown card.
     */
    private static int background(TabMainActivity activity) {
        return shadowOf(activity.findViewById(R.id.background_card).getBackground()).getCreatedFromResId();
    }

    @Test
    public void aBonusOver24HoursOldOffersTheCollectButton() throws Exception {
        TabMainActivity activity = open(collectedHoursAgo(25));
        waitUntil(() -> shown(activity, R.id.collect_button));
        assertEquals(View.GONE, activity.findViewById(R.id.time).getVisibility());
        assertEquals(R.drawable.bg_need_more_couns_card, background(activity));
    }

    @Test
    public void aBonusCollected2HoursAgoCountsDown() throws Exception {
        TabMainActivity activity = open(collectedHoursAgo(2));
        waitUntil(() -> shown(activity, R.id.time));
        // One second of looper time lets the countdown tick. 24 h minus 2 h leaves 22:00:00, so
        // the text should then start with 21:59: whatever the seconds read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(((TextView) activity.findViewById(R.id.time)).getText().toString().startsWith("21:59:"));
        assertEquals(View.GONE, activity.findViewById(R.id.collect_button).getVisibility());
        assertEquals(R.drawable.img_daily_bonus, background(activity));
    }

    @Test
    public void theCountdownsEndOffersTheCollectButton() throws Exception {
        // 24 h minus 2 s starts the countdown at about two seconds left, and three seconds of
        // looper time carry it past zero.
        TabMainActivity activity = open(collectedHoursAgo(24 - 2.0 / 3600));
        waitUntil(() -> shown(activity, R.id.time));
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(shown(activity, R.id.collect_button));
        assertEquals(View.GONE, activity.findViewById(R.id.time).getVisibility());
        assertEquals(R.drawable.bg_need_more_couns_card, background(activity));
    }

    @Test
    public void theOrderErrorCardShowsOnlyForATrueFlag() throws Exception {
        // JSONObject.NULL checks that an explicit null counts as no error, like false. Each pass
        // opens a fresh activity on a fresh server.
        for (Object flag : new Object[] {true, false, JSONObject.NULL}) {
            TabMainActivity activity = open(collectedHoursAgo(25).put("hasOrderError", flag));
            waitUntil(() -> shown(activity, R.id.collect_button));
            // flag.equals(true) holds only for Boolean true, so the card must show in the first
            // pass alone.
            assertEquals(flag.equals(true), shown(activity, R.id.order_error_card_view));
        }
    }

    @Test
    public void aFailedUserLoadLeavesTheScreenAsItWas() throws Exception {
        // Starting then stopping the server leaves backend_url pointing at an address that no
        // longer answers, so the user load fails.
        server = startBackend(collectedHoursAgo(25).put("hasOrderError", true));
        server.stop();
        TabMainActivity activity = launch();
        // There is no condition to wait for, so a fixed 300 ms gives the failed request time to
        // come back before the looper runs its callbacks.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // All three must stay GONE, so a failed load may not reveal any of these views.
        assertEquals(View.GONE, activity.findViewById(R.id.collect_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.time).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.order_error_card_view).getVisibility());
    }

    @Test
    public void tappingTheCardShowsTheWalletTab() throws Exception {
        TabMainActivity activity = open(collectedHoursAgo(25));
        activity.findViewById(R.id.card_view).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.navigation_wallet, ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        // The PayPal button being shown proves the wallet fragment is on screen, not just that its
        // navigation item is selected.
        assertTrue(activity.findViewById(R.id.paypal_button).isShown());
    }

    @Test
    public void thePrivacyButtonOpensThePolicyInWebActivity() throws Exception {
        TabMainActivity activity = open(collectedHoursAgo(25));
        activity.findViewById(R.id.privacy_button).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, and the test then builds
        // WebActivity from it as the system would.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        WebActivity web = org.robolectric.Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals(activity.getString(R.string.privacy_policy_and_terms_and_conditions), web.getTitle());
        // The WebView is the first child of the content frame, and its shadow records the last URL
        // it was asked to load.
        assertEquals(activity.getString(R.string.privacy_policy_url), shadowOf((android.webkit.WebView) ((android.view.ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void collectingTheBonusTurnsTheScreenToTheCountdown() throws Exception {
        TabMainActivity activity = open(collectedHoursAgo(25));
        waitUntil(() -> shown(activity, R.id.collect_button));
        activity.findViewById(R.id.collect_button).performClick();
        waitUntil(() -> shown(activity, R.id.time));
        assertEquals(View.GONE, activity.findViewById(R.id.collect_button).getVisibility());
        // The server's stored dailyBonusTime must now fall within the last hour, which shows the
        // click reached the backend rather than only changing the screen.
        assertTrue(System.currentTimeMillis() - server.getUser("me").getLong("dailyBonusTime") < HOUR);
    }

    @Test
    public void theOrderErrorCardOpensTheHelpCenter() throws Exception {
        TabMainActivity activity = open(collectedHoursAgo(25).put("hasOrderError", true));
        waitUntil(() -> shown(activity, R.id.order_error_card_view));
        activity.findViewById(R.id.order_error_card_view).performClick();
        // Only the target class of the started intent is checked; HelpCenterActivity itself is not
        // built.
        assertEquals(HelpCenterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
