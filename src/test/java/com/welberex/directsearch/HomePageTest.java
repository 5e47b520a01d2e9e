/*
 * Tests the home page's located weather and hot ticker. CityGeocoder, installed for the class
 * through @Config, answers every reverse lookup with one Address whose locality is a static field,
 * because the app creates a new Geocoder each time. locateIn sets that locality and gives the
 * shadow LocationManager an enabled GPS provider with a last-known fix. The tests cover the
 * first-run location request, the weather and ticker, the error toast for an unknown city, and
 * that the hot list changes only on the UI thread.
 */
package com.welberex.directsearch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/** The home page's hot ticker and the weather of the located city. */
@Config(shadows = HomePageTest.CityGeocoder.class)
public class HomePageTest extends HomeTestBase {
    /**
     * The order matters, since assertArrayEquals compares it with the exact requested array.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /** Robolectric's Geocoder shadow keeps its addresses per instance; the app makes a new Geocoder each time. */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        /**
         * The field is static, so every Geocoder instance sees the city set last by locateIn.
         */
        static String locality;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The coordinates and maxResults are ignored, and one address is always returned.
            Address address = new Address(Locale.CHINA);
            address.setLocality(locality);
            return Collections.singletonList(address);
        }
    }

    private static void locateIn(String city) {
        CityGeocoder.locality = city;
        Context app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // Any coordinates work, because the shadow lookup ignores them.
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A last-known fix is available on GPS as soon as the app asks.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @Test
    public void firstRunAsksForLocationThenShowsWeatherAndTickerAndOpensWeatherPage() {
        locateIn("北京市");
        MainActivity main = openHome();
        assertTrue(toastShown("为保证天气和城市信息的正常展示，请对位置权限进行授权"));
        assertArrayEquals(LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        main.onRequestPermissionsResult(1, new String[0], new int[0]); // an interrupted request decides nothing
        // The default is true, so the check passes as long as nothing wrote false.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("FirstCity", true));

        // The permission is granted in the shadow app before the result is delivered, so any later
        // permission check agrees with it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        main.onRequestPermissionsResult(1, LOCATION,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        TextView city = (TextView) home(R.id.tv_city);
        waitUntil(() -> city.length() > 0);
        // The locality 北京市 is shown as 北京.
        assertEquals("北京", city.getText().toString());
        assertEquals("3-10℃", ((TextView) home(R.id.tv_tem)).getText().toString());
        BitmapDrawable icon = (BitmapDrawable) ((ImageView) home(R.id.iv_weather)).getDrawable();
        // sameAs compares pixels with the sun drawable.
        assertTrue(icon.getBitmap().sameAs(BitmapFactory.decodeResource(main.getResources(), R.drawable.sun)));
        assertEquals("春节假期安排公布", ticker());

        home(R.id.tv_city).performClick();
        assertEquals("http://e.weather.com.cn/mweather/", lastLoaded());
        // Loading the weather page hides the home layout.
        assertEquals(View.GONE, page().getHomeLayout().getVisibility());
    }

    @Test
    public void unknownCityShowsWeatherErrorToast() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        // FirstCity is false, so this run goes straight to locating.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("FirstCity", false).commit();
        locateIn("拉萨市");
        openHome();
        waitUntil(() -> toastShown("天气获取错误，请稍后再试"));
        // After the failure the city text stays empty.
        assertEquals("", ((TextView) home(R.id.tv_city)).getText().toString());
    }

    @Test
    public void hotListForTheSearchPageChangesOnTheUiThread() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        // holdRequests keeps the /hot answer waiting on the latch until after launch returns.
        holdRequests("/hot", answer);
        launch(MainActivity.class);
        answer.countDown();
        // The loop polls for at most 50 × 20 ms = 1 s while the main looper is not running.
        for (int i = 0; i < 50 && MainActivity.topnews.isEmpty(); i++) {
            Thread.sleep(20); // the main looper does not run here, so a UI-thread change waits
        }
        // Still empty after that wait, so the answer was not written from the network thread.
        assertTrue(MainActivity.topnews.isEmpty());
        // The six entries appear once the queued UI-thread change runs.
        waitUntil(() -> MainActivity.topnews.size() == 6);
    }
}
