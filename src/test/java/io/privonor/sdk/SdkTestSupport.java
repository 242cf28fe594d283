/*
 * What the SDK's tests and its example share: the backend stand-in with the SDK pointed at it (the system
 * property privonor.backend), the SDK's process-wide state reset, an init listener that records the outcome,
 * and waiting while the main looper runs.
 */
package io.privonor.sdk;

import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import backend.SdkBackendServer;

public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    /** Starts the stand-in, points the SDK at it and forgets what an earlier run in this JVM left in the SDK. */
    public static SdkBackendServer startBackend() throws Exception {
        BackendApi.instance = null;
        SdkInitTask.initialized.set(false);
        SdkInitTask.initializing.set(false);
        SdkInitTask.initListeners.listeners.clear();
        ProtectionInitTask.initialized.set(false);
        ProtectionInitTask.initializing.set(false);
        SdkBackendServer server = new SdkBackendServer();
        System.setProperty("privonor.backend", server.baseUrl());
        return server;
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The unzipped offerwall page, or null while there is none. */
    public static String page(Context context) throws Exception {
        File page = new File(SdkUtils.JSBundle.getDirectory(context), PrivonorActivity.BUNDLE_ENTRY);
        return page.isFile() ? new String(Files.readAllBytes(page.toPath()), "UTF-8") : null;
    }

    /** Records how an init ended. */
    public static final class Outcome implements PrivonorInitialisationListener {
        public volatile boolean finished;
        public volatile Exception error;

        @Override
        public void onInitialisationFinished() {
            finished = true;
        }

        @Override
        public void onInitialisationError(Exception exception) {
            error = exception;
        }

        public boolean done() {
            return finished || error != null;
        }

        @Override
        public String toString() {
            return finished ? "finished" : error != null ? "error: " + error : "pending";
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached");
    }
}
