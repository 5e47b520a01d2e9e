/*
 * Drives the main screen's multi-window mode. It adds windows up to a cap of six with one page dot
 * each, closes one, clears all and goes back to full screen. It saves the open pages as the "webs"
 * list and restores them on the next start. It checks that only the chosen window keeps running,
 * and that a window closed while its hot-list request is pending causes no crash.
 */
package com.welberex.directsearch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import app.data.FragmentRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import okhttp3.OkHttpClient;

/** The multi-window mode and the windows that come back on the next start. */
public class WindowsTest extends BrowserTestBase {
    /**
     * The /files/ path makes the stub server answer with article.html from its data files.
     */
    private static final String PAGE = "http://files.stub/files/article.html";

    @Test
    public void addCloseAndClearWindowsWithPageDots() {
        MainActivity main = startMain();
        LinearLayout dots = main.findViewById(R.id.dot_indicator);
        View controls = main.findViewById(R.id.web_page_control_bar);
        main.findViewById(R.id.web_multi).performClick();
        assertEquals(View.VISIBLE, dots.getVisibility());
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertEquals(View.VISIBLE, FragmentRegistry.webFragments.get(0).getView().findViewById(R.id.rl_top).getVisibility());
        // Window i becomes current item i − 1 with that dot enabled; for example, the second
        // window is item 1. The loop ends with six windows.
        for (int i = 2; i <= 6; i++) {
            addWindow(main);
            assertEquals(i - 1, MainActivity.mViewPager.getCurrentItem());
            assertTrue(dots.getChildAt(i - 1).isEnabled());
        }
        assertEquals(6, dots.getChildCount());
        assertFalse(toastShown("窗口数量超过最大值"));
        // A seventh add is refused with the limit toast, leaving six windows.
        addWindow(main);
        assertTrue(toastShown("窗口数量超过最大值"));
        assertEquals(6, FragmentRegistry.webFragments.size());

        WebViewFragment closed = FragmentRegistry.webFragments.get(5);
        closed.getView().findViewById(R.id.rl_topclose).performClick();
        // One second of looper time lets the close finish before the counts are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(5, FragmentRegistry.webFragments.size());
        assertFalse(FragmentRegistry.webFragments.contains(closed));
        assertEquals(5, dots.getChildCount());

        main.findViewById(R.id.delete_zoom).performClick();
        settle();
        assertTrue(toastShown("已清空所有窗口"));
        assertEquals(1, FragmentRegistry.webFragments.size());
        assertEquals(1, dots.getChildCount());
        assertEquals(View.VISIBLE, FragmentRegistry.webFragments.get(0).getHomeLayout().getVisibility());

        main.findViewById(R.id.web_multi).performClick();
        main.findViewById(R.id.back_zoom).performClick();
        assertEquals(View.INVISIBLE, controls.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_bar).getVisibility());
    }

    @Test
    public void openPagesComeBackOnNextStartWhenSaveIsOn() {
        // The activity is built directly so the test can save its state and destroy it, in that
        // order, before the next start.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        load(PAGE, "Article");
        addWindow(first.get());
        first.saveInstanceState(new Bundle()).pause().stop().destroy();
        // A window without a page is stored as "home".
        assertEquals(Arrays.asList(PAGE, "home"), MainActivity.getList("webs"));

        startMain();
        assertEquals(2, FragmentRegistry.webFragments.size());
        assertEquals(PAGE, shadowOf(web(0)).getLastLoadedUrl());
        assertEquals(View.GONE, FragmentRegistry.webFragments.get(0).getHomeLayout().getVisibility());
        assertNull(shadowOf(web(1)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, FragmentRegistry.webFragments.get(1).getHomeLayout().getVisibility());
    }

    @Test
    @org.robolectric.annotation.Config(shadows = ModesTest.PausingShadow.class)
    public void backToFullScreenKeepsTheChosenPageRunning() {
        MainActivity main = startMain();
        addWindow(main);
        main.findViewById(R.id.web_multi).performClick();
        MainActivity.mViewPager.setCurrentItem(0);
        main.findViewById(R.id.back_zoom).performClick();
        // Window 1, the one not chosen, is expected to be paused while the WebView timers keep
        // running. Those timers are shared by every WebView in the process, so pausing them would
        // also stop the chosen page.
        assertTrue(ModesTest.PausingShadow.of(1).paused);
        assertFalse(ModesTest.PausingShadow.timersPaused);
    }

    @Test
    public void windowClosedBeforeItsHotListArrivesIsLeftAlone() throws Exception {
        MainActivity main = startMain();
        CountDownLatch answer = new CountDownLatch(1);
        OkHttpClient client = holdRequests("/hot", answer);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Throwables from any thread, including network callback threads, are collected here
        // instead of going to the old handler. That handler is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            main.findViewById(R.id.web_multi).performClick();
            main.findViewById(R.id.add_web_page).performClick();
            waitUntil(() -> FragmentRegistry.webFragments.size() == 2 && FragmentRegistry.webFragments.get(1).getView() != null);
            WebViewFragment closed = FragmentRegistry.webFragments.get(1);
            closed.getView().findViewById(R.id.rl_topclose).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // A null activity shows the fragment is detached before the held answer is let
            // through.
            assertNull(closed.getActivity());
            answer.countDown();
            // Once OkHttp's dispatcher has no running calls the answer has arrived. The sleep
            // gives a late callback time to run and fail.
            waitUntil(() -> client.dispatcher().runningCallsCount() == 0);
            Thread.sleep(200);
            waitUntil(() -> true);
            // An empty list means no thread threw while handling the late answer.
            assertEquals(Arrays.asList(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }
}
