/*
 * Adds MainActivity start-up for browsing tests, run with PageShadow in place of the web view's
 * shadow. startMain marks the first-city prompt as done and grants location before launch, so no
 * dialog stalls the start. settle, addWindow, web and load then act on FragmentRegistry's window
 * list and the pager's current item.
 */
package com.welberex.directsearch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.data.FragmentRegistry;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** MainActivity with its windows; the location question of the first start is taken as answered. */
@Config(shadows = PageShadow.class)
public abstract class BrowserTestBase extends AppTestBase {

    protected MainActivity startMain() {
        // commit writes synchronously, so the value is stored before the activity reads it during
        // create.
        prefs().edit().putBoolean("FirstCity", false).commit();
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = launch(MainActivity.class);
        settle();
        return main;
    }

    /** Waits until every window is shown and has its hot-search ticker (a late answer must not meet a closed one). */
    protected static void settle() {
        // A fragment with a null view is not attached yet; allMatch over an empty list is true, so
        // with no windows this returns at once.
        waitUntil(() -> FragmentRegistry.webFragments.stream().allMatch(f -> f.getView() != null
                && ((ViewGroup) f.getView().findViewById(R.id.text_switcher)).getChildCount() > 0));
    }

    /** Adds a window in multi-window mode, as the user does. */
    protected static void addWindow(MainActivity main) {
        main.findViewById(R.id.web_multi).performClick();
        main.findViewById(R.id.add_web_page).performClick();
        settle();
    }

    /** The system web view that window i's X5 web view runs on. */
    protected static WebView web(int i) {
        return (WebView) FragmentRegistry.webFragments.get(i).getWebView().getView();
    }

    /** Loads a url in the current window as the app's callers do, the web view reporting the page. */
    protected static void load(String url, String title) {
        // PageShadow reports this title for the url; the client callbacks run before Webload, and
        // the url joins the shadow's history afterwards.
        PageShadow.titles.put(url, title);
        WebView web = web(MainActivity.mViewPager.getCurrentItem());
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        MainActivity.Webload(new com.welberex.directsearch.module.WebLoad(url));
        shadowOf(web).pushEntryToHistory(url);
        waitUntil(() -> true);
    }
}
