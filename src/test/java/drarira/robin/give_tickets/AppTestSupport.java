/*
 * What the app's tests and its start runner share: the backend stand-in with one user, the app pointed at
 * it, TabMainActivity launched, and waiting for the screen to settle.
 */
package drarira.robin.give_tickets;

import static org.junit.Assert.fail;

import android.content.Context;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import backend.AppBackendServer;
import drarira.robin.give_tickets.ui.main.TabMainActivity;

public final class AppTestSupport {

    public static final long HOUR = 3_600_000L;

    private AppTestSupport() {
    }

    /** Starts the stand-in with user "me" and points the app at it. */
    public static AppBackendServer startBackend(JSONObject user) throws Exception {
        AppBackendServer server = new AppBackendServer();
        server.putUser(user.put("id", "me"));
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("backend_url", server.baseUrl()).commit();
        return server;
    }

    public static TabMainActivity launch() throws Exception {
        ActivityController<TabMainActivity> controller = Robolectric.buildActivity(TabMainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached");
    }
}
