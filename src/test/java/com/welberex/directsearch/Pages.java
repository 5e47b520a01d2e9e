/*
 * Loads a url into the current window through MainActivity.Webload, then calls the web view's
 * client callbacks as a real load would, in this order: page started, title received, page
 * finished. It first waits until a window with a view exists.
 */
package com.welberex.directsearch;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import app.data.FragmentRegistry;

import com.welberex.directsearch.module.WebLoad;

import org.robolectric.shadows.ShadowWebView;

/** Opens a page in the current window and drives the web view's client callbacks as a real load would. */
final class Pages {
    private Pages() {
    }

    static WebViewFragment open(String url) {
        AppTestBase.waitUntil(() -> FragmentRegistry.webFragments.size() > 0
                && FragmentRegistry.webFragments.get(0).getView() != null);
        WebViewFragment page = FragmentRegistry.webFragments.get(MainActivity.mViewPager.getCurrentItem());
        MainActivity.Webload(new WebLoad(url));
        WebView view = (WebView) page.getWebView().getView();
        ShadowWebView shadow = shadowOf(view);
        shadow.getWebViewClient().onPageStarted(view, url, null);
        // The title comes from the installed shadow, so with PageShadow in place it is the title
        // mapped to the url.
        shadow.getWebChromeClient().onReceivedTitle(view, view.getTitle());
        shadow.getWebViewClient().onPageFinished(view, url);
        return page;
    }
}
