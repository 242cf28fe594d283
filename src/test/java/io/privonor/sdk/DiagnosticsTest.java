/*
 * Diagnostics: the dashboard's broadcast to PrivonorActionReceiver (its manifest entry) registers the
 * device, uploads its diagnostic data or makes it a test user through the stand-in and returns the result (an
 * upload's receipt in the result bundle, a refused call as RESULT_CANCELED); fetchTestRequest gets the receipt.
 */
package io.privonor.sdk;

import static io.privonor.sdk.SdkTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.SdkBackendServer;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    private SdkBackendServer server;
    private final Context context = SdkTestSupport.context();
    private JSONObject posted;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startBackend();
        // Posted holds every body the backend received for this user, grouped by call kind, so
        // each test can read what the receiver sent.
        posted = server.users.get(SdkTestSupport.init(context, server)).getJSONObject("Posted");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Sends the dashboard's ordered broadcast and returns {result code, result extras}. */
    private Object[] broadcast(String command) throws Exception {
        // Slot 0 holds the result code and slot 1 the result extras. Slot 0 stays null until the
        // final receiver runs, which is what the wait below watches for.
        Object[] result = new Object[2];
        // setPackage makes the broadcast explicit to this app, so it reaches the receiver declared
        // in the manifest. The anonymous receiver passed here is the final one and runs after that
        // receiver has set its result.
        context.sendOrderedBroadcast(new Intent("io.privonor.sdk.DIAGNOSTICS").setPackage(context.getPackageName())
                        .putExtra("command", command).putExtra("token", "dash-token").putExtra("device_uuid", "device-1"),
                null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent intent) {
                        // getResultExtras(false) returns the result bundle without creating one,
                        // so slot 1 stays null if the receiver set no extras.
                        result[1] = getResultExtras(false);
                        result[0] = getResultCode();
                    }
                }, null, 0, null, null);
        // The receiver answers only after its backend call returns, so the test polls for the
        // result code.
        waitUntil(() -> result[0] != null);
        return result;
    }

    @Test
    public void uploadReturnsTheReceipt() throws Exception {
        Object[] result = broadcast("upload");
        // An upload's receipt carries this app's id and an upload UUID. The posted body holds the
        // token and device UUID taken from the intent extras.
        assertEquals(Activity.RESULT_OK, result[0]);
        Bundle receipt = (Bundle) result[1];
        assertEquals(context.getPackageName(), receipt.getString("app_id"));
        assertNotNull(receipt.getString("upload_uuid"));
        JSONObject upload = posted.getJSONArray("upload").getJSONObject(0);
        assertEquals("dash-token", upload.getString("Token"));
        assertEquals("device-1", upload.getString("DeviceUUID"));
    }

    @Test
    public void registerAndTestUserReachTheStandIn() throws Exception {
        assertEquals(Activity.RESULT_OK, broadcast("register")[0]);
        assertEquals(Activity.RESULT_OK, broadcast("test-user")[0]);
        assertEquals("dash-token", posted.getJSONArray("register-user").getJSONObject(0).getString("Token"));
        assertEquals("device-1", posted.getJSONArray("test-user").getJSONObject(0).getString("DeviceUUID"));
        SdkTestSupport.Heard heard = new SdkTestSupport.Heard(context);
        // Awaiting the reply makes this direct call finish before the backend is told to fail
        // /register-user.
        BackendApi.getInstance(context).setDiagnosticTestUser(context, false, "dash-token", "device-2", heard);
        heard.await(JSONObject.class);
        server.fail("/register-user", 503);
        // After the 503, the receiver's ordered result must be RESULT_CANCELED instead of
        // RESULT_OK.
        assertEquals(Activity.RESULT_CANCELED, broadcast("register")[0]);
    }

    @Test
    public void testRequestGetsTheReceipt() throws Exception {
        SdkTestSupport.Heard heard = new SdkTestSupport.Heard(context);
        BackendApi.getInstance(context).fetchTestRequest(context, "auth-token", "dash-hash", false, heard);
        // The reply must carry ReceivedAt, and exactly one request must reach the path built from
        // the dashboard hash.
        assertNotNull(heard.await(JSONObject.class).getString("ReceivedAt"));
        assertEquals(1, server.received("/v1/sdk/dash-hash/device/").size());
    }
}
