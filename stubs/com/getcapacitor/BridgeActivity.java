/*
 * Stand-in for Capacitor's BridgeActivity: only what MainActivity uses.
 * Capacitor's Android library is not served as a Maven artifact.
 */
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Activity that shows a WebView and holds the Bridge around it.
 */
public class BridgeActivity extends Activity {

    protected Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is a blank WebView with no bridge setup, unlike Capacitor's BridgeActivity, which
        // also loads the web app.
        WebView webView = new WebView(this);
        setContentView(webView);
        bridge = new Bridge(webView);
    }
}
