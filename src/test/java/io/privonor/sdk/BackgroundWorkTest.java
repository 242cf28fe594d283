/*
 * Background work from a host's init: DeviceStatusService started and bound; the startup tasks enqueue
 * IdleDeviceWorker (WorkManager here on the calling thread), which is retried while the device is in use and, once
 * it is idle, collects usage; the package receiver sends the app list again when a partner app goes away.
 */
package io.privonor.sdk;

import static io.privonor.sdk.SdkTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.SdkBackendServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest {

    /**
     * Package that the backend offers and that the usage events below report as being in the
     * foreground.
     */
    private static final String GAME = "com.example.game";
    private SdkBackendServer server;
    private final Context context = SdkTestSupport.context();

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startBackend();
        // The offer gives usage collection a partner app package to follow.
        server.offer(GAME, "Game", 60, 5);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startupKeepsCollectionGoing() throws Exception {
        // This WorkManager runs enqueued work on the calling thread, so each state read after
        // passWorkDelays is already settled.
        WorkManager work = SdkTestSupport.synchronousWorkManager(context);
        SdkTestSupport.startUsageCollection(context, server, GAME);
        Application app = RuntimeEnvironment.getApplication();
        // Starting collection must start DeviceStatusService and bind to it through its own
        // Connection class.
        assertEquals(DeviceStatusService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(app).getBoundServiceConnections().get(0) instanceof DeviceStatusService.Connection);
        assertEquals(WorkInfo.State.ENQUEUED, idleWorker(work).getState());

        // The event is stamped 10 ms after the stored "q" value. The assertions below expect
        // exactly that time as the last active app's start.
        long inFront = SharedPreferencesProvider.getLong(context, "q", 0L) + 10L;
        shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE)).addEvent(GAME, inFront, UsageEvents.Event.MOVE_TO_FOREGROUND);
        Thread.sleep(50L);
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // While the device is interactive, the worker does not finish: it stays ENQUEUED after one
        // attempt and waits to be retried.
        shadowOf(power).setIsInteractive(true);
        SdkTestSupport.passWorkDelays(context);
        assertEquals(WorkInfo.State.ENQUEUED, idleWorker(work).getState());
        assertEquals(1, idleWorker(work).getRunAttemptCount());
        // Once the device is no longer interactive, the retry succeeds and records GAME, with the
        // event's time, as the last active app.
        shadowOf(power).setIsInteractive(false);
        SdkTestSupport.passWorkDelays(context);
        assertEquals(WorkInfo.State.SUCCEEDED, idleWorker(work).getState());
        assertEquals(GAME, AppListStore.getLastActiveApp(context).getPackageName());
        assertEquals(inFront, AppListStore.getLastActiveApp(context).getStart());

        // The package is removed before the broadcast is sent, so the app list that the receiver
        // sends again no longer contains GAME. It is the second /applist request.
        shadowOf(context.getPackageManager()).removePackage(GAME);
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + GAME)));
        waitUntil(() -> server.received("/applist").size() == 2);
        assertFalse(server.received("/applist").get(1).body.contains(GAME));
    }

    private static WorkInfo idleWorker(WorkManager work) throws Exception {
        // The worker is enqueued as unique work under this name, so the first WorkInfo of that
        // name is the one the test follows.
        return work.getWorkInfosForUniqueWork("IdleDeviceWorker").get().get(0);
    }
}
