/*
 * Usage permission through UsagePermissionManager.requestUsagePermission: the usage-access settings open, the
 * grant (Robolectric's app-op state) is saved with a new init and called back, a granted app is accepted at once,
 * and the usage-access notification brings the host back; without a grant in time the callback hears "timed out".
 */
package io.privonor.sdk;

import static io.privonor.sdk.SdkTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.SdkBackendServer;

@RunWith(RobolectricTestRunner.class)
public class UsagePermissionManagerTest {

    private SdkBackendServer server;
    private final Context context = SdkTestSupport.context();
    /**
     * Each test reuses one callback; tests that need a second manager make their own.
     */
    private final Callback callback = new Callback();

    static final class Callback implements PrivonorUsageManagerCallback {
        /**
         * Volatile so the test thread's waitUntil sees what a callback sets.
         */
        volatile boolean accepted;
        volatile PrivonorException error;

        @Override
        public void onUsagePermissionAccepted() {
            accepted = true;
        }

        @Override
        public void onUsagePermissionError(PrivonorException e) {
            error = e;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startBackend();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void grantIsSavedAndCalledBack() throws Exception {
        JSONArray inits = server.users.get(SdkTestSupport.init(context, server)).getJSONObject("Posted").getJSONArray("init");
        // Usage access is withdrawn, so the request has to send the user to the settings.
        SdkTestSupport.setUsageAccess(context, false);
        new UsagePermissionManager(callback).requestUsagePermission(context, new PrivonorParams.Builder().setPlacement("wall").build());
        // The request opens the usage-access settings for this package.
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.getAction());
        assertEquals("package:" + context.getPackageName(), settings.getDataString());

        // Once access is granted, waitUntil runs the looper until the manager reports the accept.
        SdkTestSupport.setUsageAccess(context, true);
        waitUntil(() -> callback.accepted);
        assertNull(callback.error);
        // The grant triggers a second init on top of the first.
        assertEquals(2, inits.length());
        assertTrue(server.requests.stream().anyMatch(r -> "wall".equals(r.param("placement"))));

        Callback again = new Callback();
        // With access already granted the callback hears the accept before the call returns and no
        // settings screen opens; null params are allowed.
        new UsagePermissionManager(again).requestUsagePermission(context, null);
        assertTrue(again.accepted);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // With a host activity, the request posts the notification checked next.
        UsagePermissionManager.requestUsageAccess(host, true);
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(17789);
        assertEquals("Usage access is on", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void noGrantTimesOut() throws Exception {
        SdkTestSupport.setUsageAccess(context, false);
        // With no grant, the test expects the manager to give up with "timed out" within
        // waitUntil's ten seconds.
        new UsagePermissionManager(callback, 2).requestUsagePermission(context, null);
        waitUntil(() -> callback.error != null);
        assertEquals("timed out", callback.error.getMessage());
        assertFalse(callback.accepted);
        assertTrue(server.requests.isEmpty());
    }
}
