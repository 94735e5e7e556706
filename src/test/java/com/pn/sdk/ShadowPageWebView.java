/*
 * Robolectric shadow that records every WebView under each URL it loads, in a static map that
 * tests clear.
 */
package com.pn.sdk;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.Map;

/** Keeps the pages that the SDK builds off screen (by the url each loaded last), so a test can play their scripts. */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
    public static final Map<String, WebView> pages = new HashMap<>();
    @RealObject
    WebView view;

    @Override
    @Implementation
    protected void loadUrl(String url) {
        // Calling super keeps ShadowWebView's own record, so getLastLoadedUrl still works. A later
        // load of the same URL by another view replaces the map entry.
        super.loadUrl(url);
        pages.put(url, view);
    }
}
