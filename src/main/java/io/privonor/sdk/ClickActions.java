/*
 * Runs the offerwall's campaign clicks: the tracking link is followed in a hidden WebView inside
 * the given container until it reaches a store link (or, for a view, until the page has loaded).
 * The outcome goes to the ClickCallback; a failed install click is reported to the backend.
 */
package io.privonor.sdk;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.Arrays;

public final class ClickActions {
    static final long CLICK_TIMEOUT_MS = 30000L;

    public enum ClickType { AUTO, VIEW, CLICK }

    public interface ClickCallback {
        void onError(String error);

        void onSuccess(String urlToOpen);
    }

    /** May be called from any thread; the WebView work runs on the main thread. */
    public static void handleClick(final String url, final FrameLayout container, final String campaignUuid,
                                   final String packageName, final String targetingGroupUuid, final String clickUuid,
                                   final ClickType type, final ClickCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @SuppressLint("SetJavaScriptEnabled")
            @Override
            public void run() {
                WebViewBridge bridge = new WebViewBridge(container, url, campaignUuid, packageName,
                        targetingGroupUuid, clickUuid, type, callback);
                WebView webView = new WebView(container.getContext());
                bridge.webView = webView;
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(bridge);
                webView.setWebChromeClient(new BlockingChromeClient(bridge));
                container.addView(webView);
                bridge.handler.postDelayed(bridge.timeout, CLICK_TIMEOUT_MS);
                webView.loadUrl(url);
            }
        });
    }

    static boolean isStoreLink(String url) {
        return url.startsWith("market:") || url.startsWith("intent:")
                || url.startsWith("https://play.google.com/store/") || url.startsWith("http://play.google.com/store/");
    }

    /** Follows one click's redirects in its WebView and reports the result once. */
    public static class WebViewBridge extends WebViewClient {
        public final FrameLayout container;
        public final String url;
        public final String campaignUuid;
        public final String packageName;
        public final String targetingGroupUuid;
        public final String clickUuid;
        public final ClickType type;
        public final ClickCallback callback;
        public final Handler handler = new Handler(Looper.getMainLooper());
        public WebView webView;
        public String lastUrl;
        public boolean done;
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                finish(null, "Click timed out at " + lastUrl);
            }
        };

        public WebViewBridge(FrameLayout container, String url, String campaignUuid, String packageName,
                             String targetingGroupUuid, String clickUuid, ClickType type, ClickCallback callback) {
            this.container = container;
            this.url = url;
            this.lastUrl = url;
            this.campaignUuid = campaignUuid;
            this.packageName = packageName;
            this.targetingGroupUuid = targetingGroupUuid;
            this.clickUuid = clickUuid;
            this.type = type;
            this.callback = callback;
        }

        /** A JavaScript dialog of a page in a click or the offerwall is logged, never shown. */
        public static void handleJsDialog(WebViewBridge bridge, String method, WebView view, String url, Object[] args) {
            PrivonorLogger.debug("ClickActions", method + " blocked on " + url + " " + Arrays.toString(args)
                    + (bridge != null ? " (campaign " + bridge.campaignUuid + ")" : ""));
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isStoreLink(url)) {
                finish(url, null);
                return true;
            }
            lastUrl = url;
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (isStoreLink(url)) {
                finish(url, null);
            } else {
                lastUrl = url;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (type == ClickType.VIEW) {
                finish(url, null);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            finish(null, "Click failed at " + failingUrl + ": " + description);
        }

        /** Ends the click: the WebView goes, a failed install click is reported, then the callback. */
        public void finish(String storeUrl, String error) {
            if (done) {
                return;
            }
            done = true;
            handler.removeCallbacks(timeout);
            if (webView != null) {
                container.removeView(webView);
                webView.destroy();
            }
            if (error != null && type == ClickType.CLICK) {
                try {
                    BackendApi.getInstance(container.getContext()).sendFailedCampaignClick(container.getContext(),
                            targetingGroupUuid, campaignUuid, clickUuid, lastUrl, url, packageName, null, false);
                } catch (Exception e) {
                    PrivonorLogger.reportException("ClickActions", e);
                }
            }
            if (callback == null) {
                return;
            }
            if (error != null) {
                callback.onError(error);
            } else {
                callback.onSuccess(type == ClickType.CLICK ? storeUrl : null);
            }
        }
    }
}
