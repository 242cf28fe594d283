/*
 * Partner-app icons: the page's downloadCampaignIcons fetches each icon from the backend stand-in and keeps it in
 * the device database, where IconLoader finds it for a package that is not installed; getAppIcon gives the page an
 * installed app's icon as a base64 PNG, and the host app's own for a package that is not installed.
 */
package io.privonor.sdk;

import static io.privonor.sdk.ActivityNotifierTest.PUZZLE;
import static io.privonor.sdk.SdkTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.SdkBackendServer;

@RunWith(RobolectricTestRunner.class)
public class IconLoaderTest {

    private SdkBackendServer server;
    private final Context context = SdkTestSupport.context();
    private ActivityNotifier page;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startBackend();
        SdkTestSupport.init(context, server);
        PrivonorActivity activity = SdkTestSupport.openOfferwall();
        page = (ActivityNotifier) shadowOf(activity.webView).getJavascriptInterface(PrivonorActivity.JS_INTERFACE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void campaignIconsAreDownloadedAndKept() throws Exception {
        // Before any download, no icon is kept for PUZZLE, and it is not installed either.
        assertNull(IconLoader.getIconForPackage(context, PUZZLE));
        // The second entry has an empty PackageName. Only one /icon/ request is expected, so that
        // entry must not be fetched.
        page.downloadCampaignIcons(new JSONArray()
                .put(new JSONObject().put("PackageName", PUZZLE).put("IconURL", server.baseUrl() + "/icon/puzzle.png"))
                .put(new JSONObject().put("PackageName", "").put("IconURL", server.baseUrl() + "/icon/none.png")).toString());
        // Icons are fetched and stored asynchronously, so the test polls the store.
        waitUntil(() -> IconLoader.getIconForPackage(context, PUZZLE) != null);
        Bitmap icon = IconLoader.getIconForPackage(context, PUZZLE);
        assertEquals(48, icon.getWidth());
        // The expected pixel is the path's hash with the alpha byte forced to 0xFF. This ties the
        // kept icon to the URL it was fetched from.
        assertEquals("/icon/puzzle.png".hashCode() | 0xFF000000, icon.getPixel(10, 10));
        assertEquals(1, server.received("/icon/").size());
    }

    @Test
    public void appIconReachesThePageAsBase64Png() {
        // Installs PUZZLE with a solid blue icon, so the decoded bitmap's pixel can be checked.
        SdkTestSupport.installApp(context, PUZZLE, Color.BLUE);
        byte[] png = Base64.decode(page.getAppIcon(PUZZLE), Base64.DEFAULT);
        // Bytes 1 to 3 of every PNG file are "PNG", which confirms the base64 text decodes to a
        // PNG.
        assertTrue(png.length > 8 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G');
        Bitmap icon = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(48, icon.getWidth());
        assertEquals(Color.BLUE, icon.getPixel(10, 10));
        // For a package that is not installed, the host app's own icon is returned, so only the
        // PNG format is checked.
        png = Base64.decode(page.getAppIcon("com.example.not.installed"), Base64.DEFAULT);
        assertTrue(png.length > 8 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G');
    }
}
