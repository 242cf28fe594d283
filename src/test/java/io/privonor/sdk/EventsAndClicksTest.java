/*
 * Events and clicks as a host and the offerwall send them after init: the stand-in records each call, and the
 * callbacks get its answers (an S2S click's ClickData); a view for an app that is no partner app is refused.
 */
package io.privonor.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import backend.SdkBackendServer;

@RunWith(RobolectricTestRunner.class)
public class EventsAndClicksTest {

    private SdkBackendServer server;
    private final Context context = SdkTestSupport.context();
    /**
     * A single Heard is shared by every call in a test; each await(Type) waits for a result of
     * that type.
     */
    private final SdkTestSupport.Heard heard = new SdkTestSupport.Heard(context);
    private BackendApi api;
    private JSONObject posted;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startBackend();
        // init's user UUID is used to look up this user's Posted map, where the backend records
        // every body it receives.
        posted = server.users.get(SdkTestSupport.init(context, server)).getJSONObject("Posted");
        SdkTestSupport.setUsageAccess(context, true);
        SdkUtils.acceptTermsOfService(context, null, null);
        api = BackendApi.getInstance(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void eventAndProfileAreRecorded() throws Exception {
        // The assertions read the newest entry of the event array, since other events may already
        // be recorded before it.
        api.sendEvent(context, "level_up", "user", new JSONObject().put("level", 3), null, null, false);
        // Date(0) is the epoch and must be sent as "1970-01-01T00:00:00Z".
        api.sendUserProfile(context, "host", new PrivonorUserProfile("female", new Date(0)), false);

        JSONObject event = posted.getJSONArray("event").getJSONObject(posted.getJSONArray("event").length() - 1);
        assertEquals("level_up", event.getString("Name"));
        assertEquals(3, event.getJSONObject("Data").getInt("level"));
        JSONObject profile = posted.getJSONArray("profile").getJSONObject(0);
        assertEquals("female", profile.getString("Gender"));
        assertEquals("1970-01-01T00:00:00Z", profile.getString("DayOfBirth"));
        assertEquals("host", profile.getString("Source"));
    }

    @Test
    public void clicksAreRecordedAndAnswered() throws Exception {
        api.fetchOfferwallCampaigns(context, false, heard);
        // The first partner app from the campaign response drives every call below, so the
        // recorded bodies can be matched to it.
        PrivonorPartnerApp app = heard.await(PrivonorCampaignResponse.class).getPartnerApps().get(0);
        String market = "market://details?id=" + app.getPackageName();

        api.trackPartnerAppClick(context, app.getPackageName(), false, heard);
        heard.await(JSONObject.class);
        api.trackPartnerAppOpen(context, app, false, heard);
        // Opening a partner app is answered with a MarketLink built from its package name.
        assertEquals(market, heard.await(JSONObject.class).getString("MarketLink"));
        api.sendFailedCampaignClick(context, app.getTargetingGroupUuid(), app.getCampaignUuid(), "click-1",
                "https://redirect.example/1", app.getViewUrl(), app.getPackageName(), null, false);
        // The tracker's callback stores its result into heard, so await can return it as
        // ClickData.
        S2sClickTracker.trackClickWithCallback(context, app.getClickUrl(), app.getCreativeSetUuid(), "ext-7",
                (success, result) -> heard.got = result);
        ClickData click = heard.await(ClickData.class);
        assertEquals(market, click.getMarketLink());

        // Each recorded body ties back to this app: its creative set, its campaign, and the click
        // UUIDs from the tracker and from the failed-click call.
        assertEquals(app.getCreativeSetUuid(), posted.getJSONArray("view").getJSONObject(0).getString("CreativeSetUUID"));
        assertEquals(app.getCampaignUuid(), posted.getJSONArray("open").getJSONObject(0).getString("CampaignUUID"));
        assertEquals(click.getClickUuid(), posted.getJSONArray("click").getJSONObject(0).getString("ClickUUID"));
        assertEquals("click-1", posted.getJSONArray("failed-click").getJSONObject(0).getString("ClickUUID"));

        // A package that no partner app has must be refused with an HttpError naming it.
        api.trackPartnerAppClick(context, "com.example.none", false, heard);
        assertEquals("package name com.example.none does not belong to a partner app", heard.await(HttpError.class).getMessage());
    }
}
