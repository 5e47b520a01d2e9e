/*
 * Opens a second window and then the settings list. It checks that a font size chosen there is
 * stored and applied to every window, including one opened afterwards. It checks that the
 * brightness panel stores its level and auto flag when dismissed, that two rows open the agreement
 * and guide screens, and that the switch in row 2 clears isSave. Rows are reached by child index,
 * so all eight must be on screen at once.
 */
package com.welberex.directsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import app.data.FragmentRegistry;

import org.junit.Test;

/** Settings from the extra panel's gear: font size to every window, brightness window, "load last pages". */
public class SettingsTest extends AppTestBase {

    @Test
    public void settingsStoreFontSizeBrightnessAndReopenSwitch() {
        MainActivity main = launch(MainActivity.class);
        waitUntil(() -> FragmentRegistry.webFragments.size() == 1 && FragmentRegistry.webFragments.get(0).getView() != null);
        main.findViewById(R.id.add_web_page).performClick();
        waitUntil(() -> FragmentRegistry.webFragments.size() == 2 && FragmentRegistry.webFragments.get(1).getView() != null);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);

        main.findViewById(R.id.iv_setting).performClick();
        SettingActivity settings = follow(main, SettingActivity.class);
        RecyclerView rows = settings.findViewById(R.id.rv_setting);
        waitUntil(() -> rows.getChildCount() == 8);
        assertEquals("字体大小", texts(rows.getChildAt(0)).get(0));
        assertEquals("同步书签历史", texts(rows.getChildAt(7)).get(0));

        rows.getChildAt(0).performClick();
        FrontSizeActivity font = follow(settings, FrontSizeActivity.class);
        ((SeekBar) font.findViewById(R.id.seekbar_frontsize)).setProgress(55);
        assertEquals(50, prefs.getInt("frontsize", 0));
        // A window opened after the change must pick up the size too, not only the two already
        // open.
        main.findViewById(R.id.add_web_page).performClick();
        waitUntil(() -> FragmentRegistry.webFragments.size() == 3 && FragmentRegistry.webFragments.get(2).getView() != null);
        for (WebViewFragment page : FragmentRegistry.webFragments) {
            assertEquals(125, page.getWebView().getSettings().getTextZoom());
        }

        rows.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.window_brightness).getVisibility());
        CheckBox auto = settings.findViewById(R.id.cb_brigntnessauto);
        SeekBar bar = settings.findViewById(R.id.seekbar_brightness);
        assertTrue(auto.isChecked());
        // Moving the bar by hand is expected to clear the auto checkbox.
        tapMiddle(bar);
        assertFalse(auto.isChecked());
        // The stored level is the bar's progress minus 5, as a string; for example, progress 50
        // would be stored as "45".
        String level = String.valueOf(bar.getProgress() - 5);
        settings.findViewById(R.id.view_black).performClick();
        assertFalse(prefs.getBoolean("brightauto", true));
        assertEquals(level, prefs.getString("brightness", ""));
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.window_brightness).getVisibility());

        rows.getChildAt(4).performClick();
        follow(settings, AgreementActivity.class);
        rows.getChildAt(5).performClick();
        follow(settings, GuideActivity.class);

        rows.getChildAt(2).findViewById(R.id.switch_setting).performClick();
        assertFalse(prefs.getBoolean("isSave", true));
        // Row 1 is expected to show the stored level followed by a percent sign; the wait allows
        // for the list to rebind.
        waitUntil(() -> texts(rows.getChildAt(1)).contains(level + "%"));
    }
}
