/*
 * Init through SdkInitTask.init2 against the backend stand-in: the listener hears of the end, the reply is
 * stored and the offerwall bundle unzipped; and init2's error paths (no context, empty hash, a 5xx reply).
 */
package io.privonor.sdk;

import static io.privonor.sdk.SdkTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.SdkBackendServer;

@RunWith(RobolectricTestRunner.class)
public class SdkInitTaskTest {

    private SdkBackendServer server;
    private final Context context = SdkTestSupport.context();
    private final SdkTestSupport.Outcome outcome = new SdkTestSupport.Outcome();

    @Before
    public void setUp() throws Exception {
        // startBackend clears the SDK's process-wide state (init flags, listeners, BackendApi
        // instance) and sets privonor.backend, so every test starts uninitialised whatever ran
        // before it in this JVM.
        server = SdkTestSupport.startBackend();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void initStoresTheReplyAndUnzipsTheBundle() throws Exception {
        SdkInitTask.init2(context, "hash-1", new Privonor.Options().setExternalUserId("ext-7"), outcome);
        // waitUntil idles the main looper and polls up to 500 times, 20 ms apart, and fails the
        // test after about ten seconds without an outcome.
        waitUntil(outcome::done);

        // The message shows the error init reported when it ended in an error instead of
        // finishing.
        assertTrue(String.valueOf(outcome.error), outcome.finished);
        assertTrue(SdkInitTask.isInitialized());
        String uuid = server.received("/v1/sdk/hash-1/devicehash/").get(0).user;
        assertEquals(uuid, SharedPreferencesProvider.getString(context, "f", null));
        assertEquals("ext-7", SharedPreferencesProvider.getString(context, "g", null));
        assertEquals("Coins", SharedPreferencesProvider.getString(context, "config_Currency", null));
        assertEquals("Offerwall", SharedPreferencesProvider.getString(context, "config_bundle_Title", null));
        waitUntil(() -> SharedPreferencesProvider.getInt(context, "n", 0) == 1);
        assertTrue(SdkTestSupport.page(context).contains("<h1>Offerwall</h1>"));
    }

    @Test
    public void nullContextIsRefused() {
        SdkInitTask.init2(null, "hash-1", null, outcome);
        // The error is checked straight after the call without waiting, so a null context must be
        // refused synchronously, before any request.
        assertEquals("context is null", outcome.error.getMessage());
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void emptyHashIsRefused() {
        SdkInitTask.init2(context, "", null, outcome);
        assertEquals("sdk hash is empty", outcome.error.getMessage());
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void serverErrorFailsInit() throws Exception {
        server.fail("/v1/sdk/", 503);
        SdkInitTask.init2(context, "hash-1", null, outcome);
        waitUntil(outcome::done);

        assertTrue(outcome.error instanceof PrivonorServerException);
        assertEquals("A server error occurred (HTTP 503)", outcome.error.getMessage());
        assertFalse(SdkInitTask.isInitialized());
        // The test expects three calls to the hash-1 init path before the error reaches the
        // listener, and nothing stored under f.
        assertEquals(3, server.received("/v1/sdk/hash-1/").size());
        assertEquals(null, SharedPreferencesProvider.getString(context, "f", null));
    }
}
