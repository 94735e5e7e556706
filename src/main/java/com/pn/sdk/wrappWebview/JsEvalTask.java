/*
 * Runnable that loads a javascript: URL into a WebView, logging and skipping when the view is
 * null.
 */
package com.pn.sdk.wrappWebview;

import android.webkit.WebView;

import com.pn.sdk.util.Logger;

/**
 * 在 WebView 中执行一段 javascript: 链接（回调 JS）。
 */
public class JsEvalTask implements Runnable {

    private final WebView webView;
    private final String url;

    public JsEvalTask(WebView webView, String url) {
        this.webView = webView;
        this.url = url;
    }

    @Override
    public void run() {
        if (webView == null) {
            Logger.error("PnSDK JsEvalTask", "webView is null, callJs return: " + url);
            return;
        }
        // WebView methods must run on the main thread, so callers elsewhere can hand this task to
        // PnUiRunner.runOnUi.
        webView.loadUrl(url);
    }
}
