/*
 * Protection init through ProtectionInitTask.initialize against the backend stand-in: the init is sent
 * marked as a protection init, its reply is stored, the protection library is initialised and the listener
 * hears of the end.
 */
package io.privonor.sdk;

import static io.privonor.sdk.SdkTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import io.privonor.protection.ProtectionHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.SdkBackendServer;

@RunWith(RobolectricTestRunner.class)
public class ProtectionInitTaskTest {

    @Test
    public void protectionInitSendsInitAndInitialisesProtection() throws Exception {
        SdkBackendServer server = SdkTestSupport.startBackend();
        Context context = SdkTestSupport.context();
        SdkTestSupport.Outcome outcome = new SdkTestSupport.Outcome();
        ProtectionHelper.initialized = false;

        ProtectionInitTask.initialize(context, "app-hash", new Privonor.Options().setExternalUserId("ext-9"),
                "project", "api-key", outcome);
        waitUntil(outcome::done);

        assertTrue(String.valueOf(outcome.error), outcome.finished);
        assertTrue(ProtectionInitTask.isInitialized());
        assertTrue(ProtectionHelper.initialized);
        SdkBackendServer.Received init = server.received("/v1/sdk/app-hash/devicehash/").get(0);
        assertTrue(new JSONObject(init.body).getBoolean("ProtectionInit"));
        assertEquals(init.user, SharedPreferencesProvider.getString(context, "f", null));
        assertEquals("ext-9", SharedPreferencesProvider.getString(context, "g", null));
        server.stop();
    }
}
