/*
 * The offerwall screen opened after init against the backend stand-in: it waits while the bundle downloads,
 * then loads the unzipped page with the bridge and the blocking chrome client; the page's close() ends it; without
 * a page it finishes.
 */
package io.privonor.sdk;

import static io.privonor.sdk.SdkTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.all.giftplay.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

import backend.SdkBackendServer;

/**
 * Drives PrivonorActivity under Robolectric and reads its WebView through the Robolectric shadow,
 * since no JavaScript runs there. Before each test, setUp starts a fresh SdkBackendServer and runs
 * SdkTestSupport.init against it; tearDown stops the server. Each test therefore starts with an
 * initialised SDK and its own backend. The checks read the activity's webView, contentView and
 * loadingView fields, and they call the object registered under PrivonorActivity.JS_INTERFACE
 * directly, in place of the page.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivonorActivityTest {

    private SdkBackendServer server;
    private final Context context = SdkTestSupport.context();

    @Before
    public void setUp() throws Exception {
        // The server has to be running before init, which talks to it. The handle stays in the
        // field for tearDown and for the received-request checks.
        server = SdkTestSupport.startBackend();
        SdkTestSupport.init(context, server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loadsTheUnzippedPageAndClosesOnRequest() throws Exception {
        PrivonorActivity activity = SdkTestSupport.openOfferwall();
        ShadowWebView web = shadowOf(activity.webView);

        File page = new File(SdkUtils.JSBundle.getDirectory(context), "index.html");
        assertEquals(Uri.fromFile(page).toString(), web.getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.contentView.getVisibility());
        assertEquals(View.GONE, activity.loadingView.getVisibility());
        assertTrue(web.getWebChromeClient() instanceof BlockingChromeClient);
        // The bridge is looked up by its interface name and must point back at this same activity.
        ActivityNotifier bridge = (ActivityNotifier) web.getJavascriptInterface(PrivonorActivity.JS_INTERFACE);
        assertEquals(activity, bridge.getActivity());

        bridge.close();
        assertTrue(activity.isFinishing());
        waitUntil(() -> server.received("/event").stream().anyMatch(r -> r.body.contains("offerwall_closed")));
    }

    @Test
    public void waitsWhileTheBundleDownloads() throws Exception {
        // This test builds the activity itself, with "ba" stored as true before creation. The
        // activity then stays on its loading view and loads no URL.
        new SharedPreferencesProvider.PrefEditor().putBoolean("ba", true).save(context);
        PrivonorActivity activity = Robolectric.buildActivity(PrivonorActivity.class).setup().get();
        context.sendBroadcast(new Intent("io.privonor.sdk.DOWNLOAD_PROGRESS").setPackage(context.getPackageName())
                .putExtra("progress", 30).putExtra("total", 120));
        Thread.sleep(700);
        // The broadcast carries a progress of 30 out of a total of 120, so the label must end in
        // 25%.
        waitUntil(() -> ((TextView) activity.findViewById(R.id.sdk_loading_text)).getText().toString().endsWith(" 25%"));
        assertEquals(View.VISIBLE, activity.loadingView.getVisibility());
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());

        // Storing false under "ba" is enough for the already running activity to load the page,
        // and the poll waits for that load.
        new SharedPreferencesProvider.PrefEditor().putBoolean("ba", false).save(context);
        waitUntil(() -> shadowOf(activity.webView).getLastLoadedUrl() != null);
        assertEquals(View.GONE, activity.loadingView.getVisibility());
    }

    @Test
    public void finishesWithoutAPage() throws Exception {
        // The assert on delete also proves that init left a page behind. Without the page, the
        // activity must finish and load nothing.
        assertTrue(new File(SdkUtils.JSBundle.getDirectory(context), "index.html").delete());
        PrivonorActivity activity = Robolectric.buildActivity(PrivonorActivity.class).setup().get();
        waitUntil(activity::isFinishing);
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());
    }
}
