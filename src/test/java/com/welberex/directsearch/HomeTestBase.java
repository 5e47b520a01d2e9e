/*
 * Helpers on the first WebViewFragment in FragmentRegistry: openHome launches MainActivity and
 * waits for exactly one window with its view, page and home read that fragment and views inside
 * its home layout, and ticker advances the main looper until the TextSwitcher shows text.
 */
package com.welberex.directsearch;

import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;

import app.data.FragmentRegistry;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Opens the home page (MainActivity with its first window) and reads what its windows show and load. */
abstract class HomeTestBase extends AppTestBase {

    protected MainActivity openHome() {
        MainActivity main = launch(MainActivity.class);
        // page() needs one registered fragment and home() needs its view, hence the wait.
        waitUntil(() -> FragmentRegistry.webFragments.size() == 1 && page().getView() != null);
        return main;
    }

    protected static WebViewFragment page() {
        return FragmentRegistry.webFragments.get(0);
    }

    protected static View home(int id) {
        return page().getHomeLayout().findViewById(id);
    }

    /** The ticker's text once the /hot answer has arrived and its first title is up (1 s later). */
    protected static String ticker() {
        TextSwitcher switcher = (TextSwitcher) home(R.id.text_switcher);
        waitUntil(() -> {
            // Each poll advances the main looper by 100 ms, so the 1 s delay before the first
            // title passes after about ten polls.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return switcher.getCurrentView() != null && ((TextView) switcher.getCurrentView()).length() > 0;
        });
        return ((TextView) switcher.getCurrentView()).getText().toString();
    }
}
