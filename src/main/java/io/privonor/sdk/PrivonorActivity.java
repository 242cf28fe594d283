/*
 * The offerwall screen. While the page bundle downloads ("ba") it shows a loading view with the
 * download progress; WebLoadTask then loads the unzipped page (index.html of the bundle directory)
 * into a WebView whose JavaScript interface is ActivityNotifier. Clicks run hidden in the click
 * container through ClickActions.
 */
package io.privonor.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.all.giftplay.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Timer;

public class PrivonorActivity extends Activity {
    public static final String JS_INTERFACE = "OfferwallJSI";
    public static final String BUNDLE_ENTRY = "index.html";

    public View contentView;
    public View loadingView;
    public WebView webView;
    public FrameLayout clickContainer;
    public BroadcastReceiver bundleReceiver;
    public Timer bundleTimer;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_offerwall);
        contentView = findViewById(R.id.sdk_content_view);
        loadingView = findViewById(R.id.sdk_loading_view);
        clickContainer = findViewById(R.id.sdk_click_container);
        webView = findViewById(R.id.sdk_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new BlockingChromeClient(null));
        webView.addJavascriptInterface(new ActivityNotifier(this, getApplicationContext()), JS_INTERFACE);

        final TextView loadingText = findViewById(R.id.sdk_loading_text);
        bundleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int total = intent.getIntExtra("total", 0);
                if (total > 0) {
                    loadingText.setText(getString(R.string.sdk_offerwall_loading) + " "
                            + (100L * intent.getIntExtra("progress", 0) / total) + "%");
                }
            }
        };
        IntentFilter filter = new IntentFilter("io.privonor.sdk.DOWNLOAD_PROGRESS");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(bundleReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(bundleReceiver, filter);
        }
        bundleTimer = new Timer("offerwall-bundle");
        bundleTimer.schedule(new WebLoadTask(this, getApplicationContext()), 0L, 500L);
    }

    @Override
    protected void onDestroy() {
        bundleTimer.cancel();
        try {
            unregisterReceiver(bundleReceiver);
        } catch (IllegalArgumentException alreadyUnregistered) {
            // WebLoadTask unregisters it once the page loads.
        }
        webView.destroy();
        super.onDestroy();
    }

    public static View getLoadingView(PrivonorActivity activity) {
        return activity.loadingView;
    }

    public static BroadcastReceiver getBundleReceiver(PrivonorActivity activity) {
        return activity.bundleReceiver;
    }

    public static Timer getBundleTimer(PrivonorActivity activity) {
        return activity.bundleTimer;
    }

    /** Loads the unzipped page; throws when the bundle has no entry page yet. */
    public static void loadWebBundle(PrivonorActivity activity, Context context) throws FileNotFoundException {
        File page = new File(SdkUtils.JSBundle.getDirectory(context), BUNDLE_ENTRY);
        if (!page.isFile()) {
            throw new FileNotFoundException(page.getPath());
        }
        activity.webView.loadUrl(Uri.fromFile(page).toString());
    }

    public void runJavascript(final String js) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(js, null);
            }
        });
    }

    /** Reloads the page after the installed partner apps were synced (may be called off the UI thread). */
    public void onOfferwallRefresh() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.reload();
            }
        });
    }

    public void notifyOfferwallClosed() {
        try {
            BackendApi.getInstance(this).sendEvent(this, "offerwall_closed", "user", null, null, null, true);
        } catch (Exception e) {
            PrivonorLogger.reportException("PrivonorActivity", e);
        }
    }

    public void executeClickAction(String url, String packageName, String targetingGroupUuid, String clickUuid,
                                   String campaignUuid, ClickActions.ClickType type, ClickActions.ClickCallback callback) {
        ClickActions.handleClick(url, clickContainer, campaignUuid, packageName, targetingGroupUuid, clickUuid, type, callback);
    }

    public void trackS2sClick(String clickUuid, String campaignUuid, String packageName) {
        trackS2s(true, clickUuid, campaignUuid, packageName);
    }

    public void trackS2sView(String viewUuid, String campaignUuid, String packageName) {
        trackS2s(false, viewUuid, campaignUuid, packageName);
    }

    /** Stores the page's UUIDs on the partner app and posts its creative set to the app's S2S click or view URL. */
    void trackS2s(boolean click, String uuid, String campaignUuid, String packageName) {
        try {
            PartnerApp app = AppListStore.getPartnerApp(this, packageName);
            if (app == null) {
                PrivonorLogger.warn("PrivonorActivity", "S2S tracking for unknown partner app " + packageName);
                return;
            }
            if (click) {
                app.setClickUuid(uuid);
            } else {
                app.setViewUuid(uuid);
            }
            app.setCampaignUuid(campaignUuid);
            AppListStore.saveApp(this, app);
            S2sClickTracker.trackClick(this, click ? app.getClickUrl() : app.getViewUrl(), app.getCreativeSetUuid(),
                    SharedPreferencesProvider.getString(this, "g", null));
        } catch (Exception e) {
            PrivonorLogger.reportException("PrivonorActivity", e);
        }
    }
}
