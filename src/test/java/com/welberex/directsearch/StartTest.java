/*
 * Follows a start from the launcher intent. On first start the agreement panel shows, and its OK
 * button stores FirstStart false. The splash and ad screens each hand on after their countdown,
 * ending on a home page whose favorites grid begins with the hot-search tile. The second test
 * backs out of each splash screen and checks that, once destroyed, neither starts the next screen
 * after the same stretch of looper time.
 */
package com.welberex.directsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import app.data.FragmentRegistry;

import com.welberex.directsearch.task.X5CorePreLoadService;

import org.junit.Test;

import java.time.Duration;

/** The launcher intent, the agreement on first start, the splash screens, then the home page. */
public class StartTest extends AppTestBase {

    @Test
    public void launcherReachesHomePageThroughAgreementAndSplashScreens() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The preload service is already started before any activity is launched, so the start
        // comes from the application's own start-up.
        assertEquals(X5CorePreLoadService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = launch(SplashActivity.class, launcher);

        assertEquals(View.VISIBLE, splash.findViewById(R.id.ll_first).getVisibility());
        splash.findViewById(R.id.tv_ok).performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("FirstStart", true));
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.ll_first).getVisibility());

        // Two seconds of looper time must be enough for the splash to start the ad screen, and
        // five more for the ad screen to start MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        SplashAdActivity ad = follow(splash, SplashAdActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        MainActivity main = follow(ad, MainActivity.class);

        waitUntil(() -> FragmentRegistry.webFragments.size() == 1 && FragmentRegistry.webFragments.get(0).getView() != null);
        WebViewFragment page = FragmentRegistry.webFragments.get(0);
        assertEquals(View.VISIBLE, page.getHomeLayout().getVisibility());
        RecyclerView grid = page.getView().findViewById(R.id.rv_favorite);
        waitUntil(() -> grid.getChildCount() > 0);
        assertEquals("热搜", texts(grid.getChildAt(0)).get(0));
        assertTrue(main.findViewById(R.id.bottom_bar).isShown());
        System.out.println("Home page: " + texts(page.getHomeLayout()));
    }

    @Test
    public void backOnTheSplashScreensStopsTheirCountdown() {
        // FirstStart is stored false so the splash behaves as on a later start, without the
        // agreement panel.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("FirstStart", false).commit();
        SplashActivity splash = launch(SplashActivity.class);
        splash.onBackPressed();
        // The activity is taken through destroy before any looper time passes. A start recorded
        // after that would mean its countdown outlived the screen.
        controller(splash).pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(splash).getNextStartedActivity());

        SplashAdActivity ad = launch(SplashAdActivity.class);
        ad.onBackPressed();
        controller(ad).pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(ad).getNextStartedActivity());
    }
}
