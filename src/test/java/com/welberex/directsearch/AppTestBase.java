/*
 * Gives each Robolectric test a fresh app. Before each test it starts the stub server if none is
 * running, sets its chunk delay to zero, nulls the database singletons by reflection, empties the
 * static window, task, news and channel lists and the weather fields, drops sticky EventBus events
 * and re-initialises the HTTP client. Activities are started through launch, which records every
 * controller so the after-hook can pause, stop and destroy them, newest first. follow turns the
 * last intent an activity started into a launched activity. waitUntil pumps the main looper while
 * answers come in on other threads, and the other helpers read prefs, toasts, web view loads and
 * view texts.
 */
package com.welberex.directsearch;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.data.DatabaseManager;
import app.data.FragmentRegistry;
import app.data.HttpClient;
import app.data.RecordDatabase;
import app.data.TaskRegistry;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;

import stubserver.StubServer;

/**
 * Runs the app under Robolectric against the stubs server, which the JVM's http proxy points at. Static state that
 * outlives a test in the sandbox (database singletons, the window list, EventBus sticky events) is reset first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static, so one server is shared by every test run in this class loader; resetApp starts it
     * lazily and nothing here stops it.
     */
    protected static StubServer server;
    /**
     * Kept in launch order; closeActivities walks them backwards so the last started activity goes
     * down first, as a back stack would.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void resetApp() throws Exception {
        if (server == null) {
            server = StubServer.start();
        }
        // A test may have slowed chunked answers, so zero restores immediate responses for the
        // next test.
        server.setChunkDelayMillis(0);
        // Static fields survive from test to test in the same sandbox; setting them to null drops
        // the previous test's database objects.
        clearStatic(RecordDatabase.class, "instance");
        clearStatic(DatabaseManager.class, "instance");
        clearStatic(DatabaseManager.class, "helper");
        FragmentRegistry.webFragments.clear();
        TaskRegistry.tasks.clear();
        MainActivity.topnews.clear();
        MainActivity.channels.clear();
        MainActivity.city_weather = "";
        MainActivity.tem = "";
        MainActivity.weatherType = "";
        MainActivity.from = false;
        // Sticky events posted in one test would otherwise reach subscribers registered in the
        // next.
        EventBus.getDefault().removeAllStickyEvents();
        // Re-initialises the shared client for each test; holdRequests later wraps whatever client
        // is stored in HttpClient's client field.
        HttpClient.initClient();
    }

    @After
    public void closeActivities() {
        // Every step of pause, stop and destroy can throw; the catch lets the loop go on, so one
        // failure doesn't leave older controllers open.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            try {
                controllers.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already stopped or destroyed by the test
            }
        }
    }

    /**
     * Reflection reaches private static fields; passing null as the target works only for static
     * ones, and a wrong name throws NoSuchFieldException and fails setup.
     */
    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so the returned
        // activity is already on screen.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    protected <T extends Activity> T launch(Class<T> type) {
        // An explicit intent for the class with the application context and no extras.
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** The controller of a launched activity, to drive its lifecycle as Android does while another is on top. */
    protected ActivityController<?> controller(Activity activity) {
        // Matches by identity; get() on the empty Optional throws NoSuchElementException when the
        // activity was not started through launch.
        return controllers.stream().filter(c -> c.get() == activity).findFirst().get();
    }

    /** Starts the activity the given one asked for last. */
    protected <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the shadow's queue, so a second follow
        // for the same start fails.
        Intent next = shadowOf(from).getNextStartedActivity();
        // The null check comes first, so getComponent is never called on a missing intent; a wrong
        // class fails with the intent in the message.
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
            fail("expected " + type.getSimpleName() + " to be started, got " + next);
        }
        return launch(type, next);
    }

    /** Idles the main looper until the condition holds; okhttp answers arrive on worker threads. */
    protected static void waitUntil(BooleanSupplier condition) {
        // A wall-clock deadline rather than looper time, since the awaited work runs on real
        // threads.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs everything posted to the main looper before each check, so waitUntil(() ->
            // true) simply drains the looper once.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in 10 s");
            }
            try {
                // The pause gives worker threads time to post their results before the next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Makes the app's requests for that path wait until the latch opens; returns the client that holds them. */
    protected static OkHttpClient holdRequests(String path, CountDownLatch answer) throws Exception {
        // Reads the private static client, builds a copy with an extra interceptor and stores it
        // back, so later requests made through that field pass the gate.
        Field field = HttpClient.class.getDeclaredField("client");
        field.setAccessible(true);
        OkHttpClient client = ((OkHttpClient) field.get(null)).newBuilder().addInterceptor(chain -> {
            if (chain.request().url().encodedPath().equals(path)) {
                try {
                    answer.await();
                } catch (InterruptedException e) {
                    // intercept may only throw IOException, which okhttp reports as a failed call.
                    throw new java.io.IOException(e);
                }
            }
            return chain.proceed(chain.request());
        }).build();
        field.set(null, client);
        return client;
    }

    protected static SharedPreferences prefs() {
        // The default preferences file, where keys such as FirstCity and FirstDownload are read by
        // the browsing tests.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** What the first window's web view was last told to load. */
    protected static String lastLoaded() {
        // Index 0 is the first window, so this throws if no window is registered; the X5 wrapper's
        // view is cast to the system WebView it runs on.
        return shadowOf((android.webkit.WebView) FragmentRegistry.webFragments.get(0).getWebView().getView())
                .getLastLoadedUrl();
    }

    protected static boolean toastShown(String text) {
        // True if any toast shown during this test had exactly this text, not only the latest one.
        return ShadowToast.showedToast(text);
    }

    /** A user's tap in the middle of a view (e.g. a drag of a seek bar to its middle). */
    protected static void tapMiddle(View view) {
        // Both events share one timestamp and one point: a down and then an up with no move in
        // between.
        long t = SystemClock.uptimeMillis();
        // Centre in the view's own coordinates; a view not yet laid out has width 0, so the tap
        // lands at 0,0.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The texts of the views with that id in each row of a list. */
    protected static List<String> column(ViewGroup list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only attached children are read, i.e. the rows laid out on screen, not the whole
            // adapter; rows without that id are skipped.
            TextView text = list.getChildAt(i).findViewById(id);
            if (text != null) {
                out.add(text.getText().toString());
            }
        }
        return out;
    }

    /** The texts of the TextViews under a view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Depth-first, so texts come out in child order; TextView subclasses such as EditText or
        // Button count too, and their children are not visited.
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
