/*
 * Checks the extra panel's three mode toggles: each one shows a toast, stores a boolean preference
 * and applies to every window, including a window added afterwards, and no-trace mode keeps loads
 * out of history. A second test follows the brightness panel from the system value, through a
 * drag, to the stored choice. A web view shadow records pause and resume calls, so the last test
 * can check that toggling a mode leaves the background window paused and the process-wide timers
 * running.
 */
package com.welberex.directsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.SeekBar;

import app.data.FragmentRegistry;
import app.data.RecordDatabase;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/** The no-trace, night and no-image modes of the extra panel. */
public class ModesTest extends BrowserTestBase {

    @Test
    public void modesAreStoredAndAppliedToEveryWindow() {
        MainActivity main = startMain();
        addWindow(main);
        View panel = main.findViewById(R.id.bottom_extra);
        main.findViewById(R.id.extra_button).performClick();
        // ll_top, ll_share and ll_edit turn on no-trace, no-image and night mode, in that order,
        // as the toast checks and preference keys that follow show.
        panel.findViewById(R.id.ll_top).performClick();
        assertTrue(toastShown("已开启无痕浏览模式"));
        panel.findViewById(R.id.ll_share).performClick();
        assertTrue(toastShown("已开启无图模式"));
        panel.findViewById(R.id.ll_edit).performClick();
        assertTrue(toastShown("已开启夜间模式"));
        // Night mode also shows the brightness window.
        assertEquals(View.VISIBLE, main.findViewById(R.id.window_brightness).getVisibility());
        assertTrue(prefs().getBoolean("isNotrace", false));
        assertTrue(prefs().getBoolean("isNoimage", false));
        assertTrue(prefs().getBoolean("isNight", false));

        // Adding a window after the toggles makes three in all, so the loop below checks that the
        // stored modes reach new windows too.
        addWindow(main);
        for (int i = 0; i < 3; i++) {
            WebSettings settings = web(i).getSettings();
            assertTrue(settings.getBlockNetworkImage());
            assertFalse(settings.getLoadsImagesAutomatically());
            assertEquals(Color.BLACK, ((ColorDrawable) FragmentRegistry.webFragments.get(i).getHomeLayout().getBackground()).getColor());
        }
        load("http://files.stub/files/article.html", "Article");
        // With no-trace on, loading a titled page leaves the history table empty.
        assertTrue(RecordDatabase.getInstance(main).getAllHistory().isEmpty());
    }

    @Test
    public void brightnessFollowsSystemUntilDraggedAndKeepsTheChosenValue() {
        // System brightness 51 on the 0 to 255 scale is 20 out of 100, which the bar shows as 25.
        Settings.System.putInt(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 51);
        MainActivity main = startMain();
        CheckBox auto = main.findViewById(R.id.cb_brigntnessauto);
        SeekBar seekBar = main.findViewById(R.id.seekbar_brightness);
        // Tapping the night toggle opens the brightness window; while the brightness follows the
        // system, the auto box is ticked.
        main.findViewById(R.id.bottom_extra).findViewById(R.id.ll_edit).performClick();
        assertTrue(auto.isChecked());
        assertEquals(25, seekBar.getProgress()); // 51 of 255, past the bar's 5 offset

        tapMiddle(seekBar);
        int progress = seekBar.getProgress();
        assertTrue(progress > 25);
        assertFalse(auto.isChecked());
        // The window's brightness is the bar's progress minus the offset of 5, divided by 100, so
        // a progress of 55 would give 0.5.
        assertEquals((progress - 5) / 100f, main.getWindow().getAttributes().screenBrightness, 0.001);

        // Tapping the dark area closes the window and stores the choice: auto off, and the
        // brightness without the offset, as a string.
        main.findViewById(R.id.view_black).performClick();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.window_brightness).getVisibility());
        assertFalse(prefs().getBoolean("brightauto", true));
        assertEquals(String.valueOf(progress - 5), prefs().getString("brightness", null));
    }

    /** Keeps whether a web view is paused and whether the process-wide timers are. */
    @Implements(WebView.class)
    public static class PausingShadow extends PageShadow {
        /**
         * Static, so one flag covers pauseTimers and resumeTimers across every web view, since
         * those calls act on the whole process.
         */
        static boolean timersPaused;
        boolean paused;

        @Implementation
        protected void onPause() {
            paused = true;
        }

        @Implementation
        protected void onResume() {
            paused = false;
        }

        @Implementation
        protected void pauseTimers() {
            timersPaused = true;
        }

        @Implementation
        protected void resumeTimers() {
            timersPaused = false;
        }

        /**
         * Gives the shadow of the given window's web view, so its paused flag can be read.
         */
        static PausingShadow of(int window) {
            return Shadow.extract(web(window));
        }
    }

    @Test
    @Config(shadows = PausingShadow.class)
    public void modeTogglesLeaveBackgroundWindowsPausedAndTheCurrentPageRunning() {
        MainActivity main = startMain();
        addWindow(main);
        // With two windows at indices 0 and 1, this is the index of the one not on show.
        int background = 1 - MainActivity.mViewPager.getCurrentItem();
        View panel = main.findViewById(R.id.bottom_extra);
        // Toggles no-image mode and then night mode, reopening the panel before each.
        for (int toggle : new int[]{R.id.ll_share, R.id.ll_edit}) {
            main.findViewById(R.id.extra_button).performClick();
            panel.findViewById(toggle).performClick();
            // After each toggle, the other window must still be paused while the timers keep
            // running for the page on show.
            assertTrue(PausingShadow.of(background).paused);
            assertFalse(PausingShadow.timersPaused);
        }
    }
}
