/*
 * Rewards and money as a host calls them after init, against the backend stand-in: campaigns, clicks and
 * usage earn coins that the reward shows and a payout pays once; installed apps get their campaigns, auto clicks,
 * reward progress and engagement suppression; validateState's refusals and the backend's errors reach the listeners.
 */
package io.privonor.sdk;

import static io.privonor.sdk.SdkTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import backend.SdkBackendServer;

@RunWith(RobolectricTestRunner.class)
public class RewardsTest {

    private SdkBackendServer server;
    private final Context context = SdkTestSupport.context();
    private BackendApi api;
    private String user, puzzle;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startBackend();
        user = SdkTestSupport.init(context, server);
        api = BackendApi.getInstance(context);
        puzzle = server.campaigns.get(0).getString("PackageName");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void clicksAndUsageEarnCoinsPaidOutOnce() throws Exception {
        consent();
        SdkTestSupport.Heard heard = new SdkTestSupport.Heard(context);
        api.fetchOfferwallCampaigns(context, true, heard);
        PrivonorCampaignResponse campaigns = heard.await(PrivonorCampaignResponse.class);
        // Right after consent there are two partner apps and no coins yet, and the fetch has
        // stored the first app locally under its name.
        assertEquals(2, campaigns.getPartnerApps().size());
        assertEquals(0, campaigns.getCoinsSum());
        PrivonorPartnerApp app = campaigns.getPartnerApps().get(0);
        assertEquals("Puzzle Quest", AppListStore.getPartnerApp(context, puzzle).getName());

        // The click answers to a plain BackendRequest, so nothing here waits for it. Ninety
        // seconds of use of the same package follow.
        api.sendCampaignClick(context, app.getClickUrl(), app.getCreativeSetUuid(), false, new BackendRequest(context));
        SdkTestSupport.use(context, puzzle, 90);
        api.fetchUserReward(context, true, heard);
        // The reward must total 15 coins, written as 5 + 10. The offerwall rewards' CoinsSum and
        // the first payout must report the same 15.
        assertEquals(5 + 10, heard.await(PrivonorRewardResponse.class).getCoins());
        api.fetchOfferwallRewards(context, true, heard);
        assertEquals(15, heard.await(JSONObject.class).getInt("CoinsSum"));
        api.requestPayout(context, true, heard);
        assertEquals(15, (int) heard.await(Integer.class));
        // A second payout straight after the first gets error code 1, and the reward then reads 0,
        // so the coins are paid out only once.
        api.requestPayout(context, true, heard);
        assertEquals(1, heard.await(PrivonorPayoutError.class).getCode());
        api.fetchUserReward(context, true, heard);
        assertEquals(0, heard.await(PrivonorRewardResponse.class).getCoins());
    }

    @Test
    public void installedAppsGetCampaignsAutoClicksAndProgress() throws Exception {
        server.users.get(user).put("PirRewardsSupported", true);
        SdkUtils.acceptTermsOfService(context, null, null);
        api.fetchOfferwallCampaigns(context, false, new SdkTestSupport.Heard(context));
        PackageUsageInfo installed = new PackageUsageInfo();
        installed.setPackageName(puzzle);
        // The first install time is set to one day (86400000 ms) before now.
        installed.setFirstInstalledAt(System.currentTimeMillis() - 86400000L);
        api.sendInstalledApps(context, false, Collections.singletonList(installed), false, new BackendRequest(context));
        assertTrue(AppListStore.getPartnerApp(context, puzzle).isInstalled());

        // After the campaign fetch, the puzzle package has two stored reward entries.
        api.fetchCampaigns(context, null, false, false, new PreInstalledCampaignsHandler(null, context, context));
        assertEquals(2, AppListStore.getRewardEntries(context, puzzle).size());
        FrameLayout container = new FrameLayout(context);
        api.fetchAutoClickCampaigns(context, container, false);
        // The auto-click WebView shows up after the call returns, so the test polls until the
        // container holds one child; that child must load the market URL of the puzzle package.
        waitUntil(() -> container.getChildCount() == 1);
        assertEquals("market://details?id=" + puzzle, shadowOf((WebView) container.getChildAt(0)).getLastLoadedUrl());

        // Seven hundred seconds of use come before the progress fetch, and the first notification
        // posted must have 55 in its title.
        SdkTestSupport.use(context, puzzle, 700);
        api.fetchPirRewardProgress(context, false);
        Notification reward = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertTrue(reward.extras.getString(Notification.EXTRA_TITLE).contains("55"));
        api.fetchPirEngagementSuppression(context, false);
        // The cursor closes with the try block, and the SuppressedPackage table's first row must
        // be the puzzle package.
        try (Cursor suppressed = AppListStore.getDatabase(context).rawQuery("SELECT package_name FROM SuppressedPackage", null)) {
            assertTrue(suppressed.moveToFirst());
            assertEquals(puzzle, suppressed.getString(0));
        }
    }

    @Test
    public void validateStateRefusalsReachEachListener() throws Exception {
        // The refusals are checked in order. First, with neither the terms nor access granted, the
        // terms refusal comes with payout code 1. Next, after acceptance, the usage refusal comes
        // with code 0. Last, with a 406 on /v2/sdk/ met by the next acceptance's re-init, the
        // not-available refusal also comes with code 0. None of these calls reaches /reward.
        SdkTestSupport.setUsageAccess(context, false);
        assertRefused("user has not accepted TOS", 1);
        SdkUtils.acceptTermsOfService(context, null, null);
        assertRefused("user has not accepted usage permission", 0);
        SdkTestSupport.setUsageAccess(context, true);
        server.fail("/v2/sdk/", 406);
        SdkUtils.acceptTermsOfService(context, null, null);
        assertRefused("not available for this user", 0);
        assertTrue(server.received("/reward").isEmpty());
    }

    /** The user grants usage access and accepts the terms (a re-init), as validateState requires. */
    private void consent() {
        SdkTestSupport.setUsageAccess(context, true);
        SdkUtils.acceptTermsOfService(context, null, null);
    }

    /**
     * Runs the three public calls with one Heard. Each must answer with its own error type and the
     * same message; only the payout error also carries the expected code.
     */
    private void assertRefused(String message, int payoutCode) throws Exception {
        SdkTestSupport.Heard heard = new SdkTestSupport.Heard(context);
        api.fetchUserReward(context, true, heard);
        assertEquals(message, heard.await(PrivonorRewardResponseError.class).getMessage());
        api.fetchOfferwallCampaigns(context, true, heard);
        assertEquals(message, heard.await(PrivonorCampaignResponseError.class).getMessage());
        api.requestPayout(context, true, heard);
        PrivonorPayoutError error = heard.await(PrivonorPayoutError.class);
        assertEquals(message, error.getMessage());
        assertEquals(payoutCode, error.getCode());
    }

    @Test
    public void backendErrorsReachTheListeners() throws Exception {
        consent();
        SdkTestSupport.Heard heard = new SdkTestSupport.Heard(context);
        // Each listener turns the status into its own text. A 404 on the offerwall reward path
        // becomes a no-reward message. The 503 and 502 become server-error texts whose spacing
        // differs between the campaign and payout errors.
        server.fail("/v1/reward/offerwall", 404);
        api.fetchUserReward(context, true, heard);
        assertEquals("no reward available for this user", heard.await(PrivonorRewardResponseError.class).getMessage());
        server.fail("/v1/reward/offerwall", 503);
        api.fetchOfferwallCampaigns(context, true, heard);
        assertEquals("A server error occurred(HTTP 503)", heard.await(PrivonorCampaignResponseError.class).getMessage());
        server.fail("/payout", 502);
        api.requestPayout(context, true, heard);
        assertEquals("A server error occurred (HTTP 502)", heard.await(PrivonorPayoutError.class).getMessage());
        // Exactly one /payout request arrived, so the failed payout was sent only once.
        assertEquals(1, server.received("/payout").size());
    }
}
