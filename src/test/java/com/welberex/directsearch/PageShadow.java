/*
 * During tests, the web view's title is looked up by the loaded url in a static map, falling back
 * to Robolectric's own title when the url has no entry.
 */
package com.welberex.directsearch;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.Map;

/** The system web view's shadow, with the titles of the pages it "loads" (Robolectric's gives the url). */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    /**
     * Shared by every shadow instance and every test, and keyed by url.
     */
    static final Map<String, String> titles = new HashMap<>();

    @Implementation
    protected String getTitle() {
        String title = titles.get(super.getUrl());
        return title != null ? title : super.getTitle();
    }
}
