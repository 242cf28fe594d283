/*
 * Error reports: after init, ErrorReport.create(...).send() goes to the remote log client init installed from
 * the reply's log token, which posts it to the stand-in; before init (no client) it goes to the local log.
 */
package io.privonor.sdk;

import static io.privonor.sdk.SdkTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import backend.SdkBackendServer;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {

    private SdkBackendServer server;
    private final Context context = SdkTestSupport.context();

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startBackend();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void reportGoesToTheRemoteLogClient() throws Exception {
        // init installs the remote log client from the log token in its reply, which is what send
        // uses below.
        SdkTestSupport.init(context, server);
        ErrorReport.create("rewards").setMessage("payout failed").putInt("Coins", 15).send();

        // The log endpoint can receive other records as well, so the test waits for one whose body
        // contains "rewards".
        waitUntil(() -> server.received("/v1/sdk/log").stream().anyMatch(r -> r.body.contains("\"rewards\"")));
        JSONObject record = null;
        for (SdkBackendServer.Received r : server.received("/v1/sdk/log")) {
            // Keeps the last matching body if more than one record names "rewards".
            record = r.body.contains("\"rewards\"") ? new JSONObject(r.body) : record;
        }
        // The message gets the "Error Report: " prefix, the severity is ERROR, putInt values land
        // under Attributes, and the device's package name is attached.
        assertEquals("Error Report: payout failed", record.getString("Message"));
        assertEquals("ERROR", record.getString("Severity"));
        assertEquals(15, record.getJSONObject("Attributes").getInt("Coins"));
        assertEquals(context.getPackageName(), record.getJSONObject("Device").getString("PackageName"));
    }

    @Test
    public void withoutInitTheReportGoesToTheLocalLog() {
        // Without init, no remote client exists, so send must fall back to android.util.Log.
        ErrorReport.create("rewards").setMessage("payout failed").send();

        // ShadowLog captures log lines by tag, and the tag is the name passed to create. An empty
        // request list shows nothing reached the backend.
        assertTrue(ShadowLog.getLogsForTag("rewards").stream().anyMatch(l -> l.msg.equals("Error Report: payout failed")));
        assertTrue(server.requests.isEmpty());
    }
}
