/*
 * Drives the navigation bar in the home page grid. A long press shows the 自定义 tile, which opens
 * the DIY window, whose three tabs add sites, bookmarks and history entries to the bar and remove
 * them again. seed puts one bookmark and one history entry in the database; openDiy and toggle
 * click through the window; find locates a tile or row by its exact text, with waits wherever the
 * views update later. Every change must show on the grids of all windows, the bar holds at most
 * six entries whichever way they are added, and a quick tap on the grid must not enter edit mode.
 */
package com.welberex.directsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.data.FragmentRegistry;
import app.data.RecordDatabase;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import java.util.List;

/** Long press on the home page, 自定义, the DIY window's three tabs and the grid's edit mode; the limit of 6. */
public class NavigationBarTest extends AppTestBase {
    /**
     * One name per DIY tab, in tab order: a site on the first tab, then the bookmark and the
     * history entry from seed on the second and third.
     */
    private static final String[] NAMES = {"虎嗅网", "MarkA", "SeenB"};

    /** Opens the DIY window from the home page of the current window, as a long press and a tap on 自定义 do. */
    private static View openDiy(MainActivity main) {
        // Takes the fragment of the window on show, which is not always the first.
        WebViewFragment page = FragmentRegistry.webFragments.get(MainActivity.mViewPager.getCurrentItem());
        View grid = page.getView().findViewById(R.id.rv_favorite);
        page.getHomeLayout().performLongClick();
        waitUntil(() -> find(grid, "自定义") != null);
        ((View) find(grid, "自定义").getParent()).performClick();
        return main.findViewById(R.id.window_diy);
    }

    /** Taps the add/remove button of the named row on the given tab of the DIY window. */
    private static void toggle(MainActivity main, int tab, String name) {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        View diy = main.findViewById(R.id.window_diy);
        // Rows may load after the tab is selected, so this waits for the named row before tapping
        // the iv_ad button in that same row.
        waitUntil(() -> find(diy, name) != null);
        ((ViewGroup) find(diy, name).getParent()).findViewById(R.id.iv_ad).performClick();
    }

    private static RecordDatabase seed(MainActivity main) {
        RecordDatabase db = RecordDatabase.getInstance(main);
        // Both urls hold a single quote; seed then waits until the one window's fragment has a
        // view.
        db.addCollection(new byte[0], "http://mark.example/it's", "MarkA");
        db.addHistory("http://seen.example/o'k", "SeenB", new byte[0]);
        waitUntil(() -> FragmentRegistry.webFragments.size() == 1 && FragmentRegistry.webFragments.get(0).getView() != null);
        return db;
    }

    @Test
    public void diyWindowTabsAndGridEditModeChangeEveryWindowsNavigation() {
        MainActivity main = launch(MainActivity.class);
        RecordDatabase db = seed(main);
        // An entry already on the bar, written straight to the database; the long press on the
        // grid later deletes it.
        db.addNavigationItem(new byte[0], "Pinned", "http://pin.example/x'y", 1);
        main.findViewById(R.id.add_web_page).performClick();
        waitUntil(() -> FragmentRegistry.webFragments.size() == 2 && FragmentRegistry.webFragments.get(1).getView() != null);
        // The grids of both windows; every add and remove below must reach each of them.
        List<View> grids = List.of(FragmentRegistry.webFragments.get(0).getView().findViewById(R.id.rv_favorite),
                FragmentRegistry.webFragments.get(1).getView().findViewById(R.id.rv_favorite));

        assertEquals(View.VISIBLE, openDiy(main).getVisibility());
        assertEquals("站点", ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(0).getText());
        for (int tab = 0; tab < 3; tab++) {
            String name = NAMES[tab];
            toggle(main, tab, name);
            assertTrue(toastShown("已添加至导航栏"));
            waitUntil(() -> find(grids.get(0), name) != null && find(grids.get(1), name) != null);
        }
        // The three added entries plus Pinned.
        assertEquals(4, db.queryFavorites().size());
        for (int tab = 0; tab < 3; tab++) {
            String name = NAMES[tab];
            toggle(main, tab, name);
            waitUntil(() -> find(grids.get(0), name) == null && find(grids.get(1), name) == null);
        }
        // Only the toast from the last removal is checked.
        assertTrue(toastShown("已从导航栏删除"));
        main.findViewById(R.id.iv_cancel).performClick();

        // A long press on the second window's tile puts the grid in edit mode, which shows the
        // delete badge; tapping the badge clears the bar in the database.
        View pinned = (View) find(grids.get(1), "Pinned").getParent();
        pinned.performLongClick();
        waitUntil(() -> pinned.findViewById(R.id.iv_delete).isShown());
        pinned.findViewById(R.id.iv_delete).performClick();
        assertTrue(db.queryFavorites().isEmpty());
        waitUntil(() -> find(grids.get(1), "Pinned") == null);
    }

    @Test
    public void everyWayOntoTheNavigationBarStopsAtSix() {
        MainActivity main = launch(MainActivity.class);
        RecordDatabase db = seed(main);
        // Fills the bar to its limit before trying each way of adding a seventh entry.
        for (int i = 0; i < 6; i++) {
            db.addNavigationItem(new byte[0], "N" + i, "http://n" + i + ".example/", 1);
        }
        openDiy(main);
        for (int tab = 0; tab < 3; tab++) {
            toggle(main, tab, NAMES[tab]);
            assertEquals("导航栏已满，无法添加", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
        main.findViewById(R.id.iv_cancel).performClick();

        // The bookmark route: mark a new page, tick pin in the edit panel and confirm. This path
        // has its own toast text and still leaves six entries.
        Pages.open("http://seven.example/");
        main.findViewById(R.id.extra_button).performClick();
        main.findViewById(R.id.ll_addmark).performClick();
        main.findViewById(R.id.btn_bmedit).performClick();
        main.findViewById(R.id.ll_cbedit).performClick();
        main.findViewById(R.id.btn_ebok).performClick();
        assertTrue(toastShown("导航栏已达上限,无法继续添加"));
        assertEquals(6, db.queryFavorites().size());
    }

    /** The TextView under root whose text is the given one, or null. */
    static TextView find(View root, String text) {
        // Searches depth first, checking the root before its children and the children in order;
        // the first view whose whole text equals the given one wins, so when texts repeat, the
        // earliest is returned.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void briefTapOnTheGridAddsNoCustomEntry() {
        launch(MainActivity.class);
        waitUntil(() -> FragmentRegistry.webFragments.size() == 1 && FragmentRegistry.webFragments.get(0).getView() != null);
        View grid = FragmentRegistry.webFragments.get(0).getView().findViewById(R.id.rv_favorite);
        waitUntil(() -> find(grid, "资讯") != null);
        // Down and up 100 ms apart, well short of a long press, at a point with no tile.
        long t = android.os.SystemClock.uptimeMillis();
        float x = grid.getWidth() - 2, y = 2; // beside the two tiles of the first row
        grid.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, x, y, 0));
        // Runs the main looper a second ahead, so any delayed long-press callback would have fired
        // before the check.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(find(grid, "自定义"));
    }
}
