/*
 * Suppresses JavaScript alert, confirm and prompt dialogs in a WebView. Each one is reported to
 * the bridge with its arguments and then cancelled instead of shown.
 */
package io.privonor.sdk;

import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A chrome web client to block JavaScript dialogs like onJsAlert() or onJsConfirm()
 */
public class BlockingChromeClient extends WebChromeClient {

    public final ClickActions.WebViewBridge bridge;

    public BlockingChromeClient(ClickActions.WebViewBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        ClickActions.WebViewBridge.handleJsDialog(bridge, "onJsAlert", view, url, new Object[]{message});
        // cancel() resolves the dialog as dismissed, so the page's confirm() gets false and
        // prompt() gets null. Returning true stops the WebView from showing its own dialog.
        result.cancel();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        ClickActions.WebViewBridge.handleJsDialog(bridge, "onJsConfirm", view, url, new Object[]{message});
        result.cancel();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // The prompt's default value goes to the bridge as a second argument.
        ClickActions.WebViewBridge.handleJsDialog(bridge, "onJsPrompt", view, url, new Object[]{message, defaultValue});
        result.cancel();
        return true;
    }
}
