/*
 * Stand-in for Capacitor's Bridge: only what MainActivity uses.
 * Capacitor's Android library is not served as a Maven artifact.
 */
package com.getcapacitor;

import android.webkit.WebView;

/**
 * Joins the app's native side to its WebView.
 */
public class Bridge {

    private final WebView webView;

    /**
     * Capacitor builds its Bridge through Bridge.Builder. This stub keeps only the WebView.
     */
    public Bridge(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }
}
