/*
 * The SDK's example (not a test): under Robolectric it plays the host app. It starts the SDK backend stand-in,
 * points the SDK at it, calls SdkInitTask.init2 and waits for the listener, then prints the outcome, what init
 * stored (user UUID, external user id, configs, bundle version, the unzipped page) and the calls the stand-in got.
 */
package io.privonor.sdk;

import static io.privonor.sdk.SdkTestSupport.waitUntil;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.TreeMap;

import backend.SdkBackendServer;

@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        SdkBackendServer server = SdkTestSupport.startBackend();
        System.out.println("SDK backend stand-in at " + server.baseUrl() + " (system property privonor.backend)");
        Context context = SdkTestSupport.context();

        SdkTestSupport.Outcome outcome = new SdkTestSupport.Outcome();
        System.out.println("== init2(context, \"example-sdk-hash\", externalUserId \"host-user-42\", listener)");
        SdkInitTask.init2(context, "example-sdk-hash", new Privonor.Options().setExternalUserId("host-user-42"), outcome);
        waitUntil(outcome::done);
        System.out.println("   listener: " + outcome);
        waitUntil(() -> SharedPreferencesProvider.getInt(context, "n", 0) == server.bundleVersion);
        System.out.println("   user UUID:        " + SharedPreferencesProvider.getString(context, "f", null));
        System.out.println("   external user id: " + SharedPreferencesProvider.getString(context, "g", null));
        for (Map.Entry<String, String> e : new TreeMap<>(SharedPreferencesProvider.getAll(context)).entrySet()) {
            if (e.getKey().startsWith("config_")) {
                System.out.println("   " + e.getKey() + " = " + e.getValue());
            }
        }
        System.out.println("   bundle version:   " + SharedPreferencesProvider.getInt(context, "n", 0));
        System.out.println("   page:             " + SdkTestSupport.page(context));
        waitUntil(() -> !server.received("/event").isEmpty());
        System.out.println("== the stand-in received:");
        for (SdkBackendServer.Received r : server.requests) {
            System.out.println("   " + r.method + " " + r.path);
        }
        server.stop();
    }
}
