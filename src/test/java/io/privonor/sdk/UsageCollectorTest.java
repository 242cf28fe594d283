/*
 * Usage collection through UsageCollectorFactory.getInstance().collectUsage after the startup tasks: app
 * switches (UsageStatsManager events, Robolectric's) become intervals; a partner app's interval reaches the stand-in
 * (sendAppUsage) when its usage reaches a reward level, and fetchUsage reads it back; the startup tasks sent the
 * installed apps and the usage history. Reward levels: no new level, no send, until the max level repeats.
 */
package io.privonor.sdk;

import static io.privonor.sdk.SdkTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Process;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import backend.SdkBackendServer;

@RunWith(RobolectricTestRunner.class)
public class UsageCollectorTest {

    /**
     * GAME is the only offered partner app here; BROWSER is just the app switched to and from.
     */
    private static final String GAME = "com.example.game", BROWSER = "com.example.browser";
    private SdkBackendServer server;
    private final Context context = SdkTestSupport.context();
    /**
     * The shadow lets the test add the usage stats and events the SDK reads back through
     * UsageStatsManager.
     */
    private final ShadowUsageStatsManager usageStats = shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE));

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startBackend();
        // GAME gets a single reward level: 1 second of use earns 5 coins, so any interval of a
        // second or more reaches it.
        server.offer(GAME, "Game", 1, 5);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void intervalOfTwoForegroundAppsReachesTheStandIn() throws Exception {
        // 90500 ms in the foreground during the last two hours; the usage history is expected to
        // report it as 90 seconds, the milliseconds divided by 1000 and truncated.
        usageStats.addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(GAME).setFirstTimeStamp(System.currentTimeMillis() - 7200000L)
                .setLastTimeStamp(System.currentTimeMillis() - 3600000L).setTotalTimeInForeground(90500L).build());
        // Installs GAME, inits, accepts terms, inits again and waits for GAME as a partner app and
        // a first collection, which is when the app list and usage history are posted.
        SdkTestSupport.startUsageCollection(context, server, GAME);
        assertTrue(server.received("/applist").get(0).body.contains("\"PackageName\":\"" + GAME + "\""));
        assertTrue(server.received("/usage_history").get(0).body.contains("{\"AppID\":\"" + GAME + "\",\"Seconds\":90,"));

        long[] played = play(1500);
        // One interval of 1500 ms clears the 1-second level, so exactly one usage POST is
        // expected.
        waitUntil(() -> usagePosts().size() == 1);
        JSONArray sent = new JSONObject(usagePosts().get(0).body).getJSONArray("Usages");
        assertEquals(1, sent.length());
        assertEquals(new JSONObject().put("AppID", GAME).put("Start", SdkUtils.formatDate(played[0]))
                .put("Stop", SdkUtils.formatDate(played[1])).put("PartnerApp", true).toString(), sent.get(0).toString());

        // A one-element array lets the anonymous listener hand the response back to the test.
        final JSONObject[] fetched = new JSONObject[1];
        BackendApi.getInstance(context).fetchUsage(context, false, new BackendRequest(context) {
            @Override
            public void onResponse(JSONObject response) {
                fetched[0] = response;
            }
        });
        assertEquals(sent.toString(), fetched[0].getJSONArray("Usages").toString());
    }

    @Test
    public void partnerAppUsageIsSentOnANewRewardLevel() throws Exception {
        // RepeatMaxLevel goes out in the init reply's Configs.
        server.configs.put("RepeatMaxLevel", true);
        SdkTestSupport.startUsageCollection(context, server, GAME);

        play(1200);
        waitUntil(() -> AppListStore.getPartnerApp(context, GAME).getUsage() == 1200L);
        // After 1200 ms GAME has reached its only level, level 1.
        assertEquals(1, AppListStore.getLastSentReward(context, GAME).getLevel());
        play(400);
        play(800);
        waitUntil(() -> AppListStore.getPartnerApp(context, GAME).getUsage() == 2400L);
        // Three plays but only two posts: the later plays reach no new level, and with
        // RepeatMaxLevel set the max level is sent once more.
        assertEquals(2, usagePosts().size());
    }

    @Test
    public void theLegacyTrackerSendsAPartnerAppsUseWhileTheHostAppIsInTheBackground() throws Exception {
        SdkTestSupport.startUsageCollection(context, server, GAME);
        ActivityManager.RunningAppProcessInfo host = new ActivityManager.RunningAppProcessInfo(context.getPackageName(), Process.myPid(), null);
        // The host process reports cached importance, so the host app counts as in the background.
        host.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(host));
        usageStats.addEvent(GAME, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        AppUsageTracker tracker = new AppUsageTracker();
        tracker.collectUsage(context);
        // Sleeping 1.1 s between the two collections gives GAME over a second in front, enough for
        // its single level, so one post is expected.
        Thread.sleep(1100L);
        tracker.collectUsage(context);
        waitUntil(() -> usagePosts().size() == 1);
    }

    /** The game in front for ms, then the browser; then a usage collection. Returns the game's start and stop. */
    private long[] play(long ms) throws Exception {
        // For example, a stored q of 1000 and ms 1500 give start 1010 and stop 2510; each play
        // begins 10 ms past that stored value.
        long start = SharedPreferencesProvider.getLong(context, "q", 0L) + 10L, stop = start + ms;
        // The events make a clean switch: the browser leaves as the game comes forward at start,
        // and the reverse happens at stop.
        usageStats.addEvent(BROWSER, start, UsageEvents.Event.MOVE_TO_BACKGROUND);
        usageStats.addEvent(GAME, start, UsageEvents.Event.MOVE_TO_FOREGROUND);
        usageStats.addEvent(GAME, stop, UsageEvents.Event.MOVE_TO_BACKGROUND);
        usageStats.addEvent(BROWSER, stop, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // Waits until the clock is 10 ms past stop, so both switches lie in the past when usage is
        // collected.
        while (System.currentTimeMillis() <= stop + 10L) {
            Thread.sleep(10L);
        }
        UsageCollector.UsageCollectorFactory.getInstance().collectUsage(context);
        return new long[]{start, stop};
    }

    private List<SdkBackendServer.Received> usagePosts() {
        List<SdkBackendServer.Received> posts = new ArrayList<>();
        // received("/usage") also matches usage_history paths and fetchUsage's GET; only POSTs
        // whose path ends in /usage are kept.
        for (SdkBackendServer.Received r : server.received("/usage")) {
            if (r.method.equals("POST") && r.path.endsWith("/usage")) {
                posts.add(r);
            }
        }
        return posts;
    }
}
