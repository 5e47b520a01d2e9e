/*
 * Drives the bookmark list, its edit screen and its bottom menu through taps, then checks the
 * titles shown, the toasts and the database rows. Each test seeds RecordDatabase directly, opens
 * the screen with launch or from MainActivity with follow, and reads the list only once waitUntil
 * sees its layout settled. select enters edit mode and taps rows by their visible index, so a row
 * number means a position in the current on-screen order, newest first. more opens the overflow
 * menu and applies one of its actions to the current selection.
 */
package com.welberex.directsearch;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.data.FragmentRegistry;
import app.data.RecordDatabase;

/** The bookmarks screen. */
public class BookmarksTest extends AppTestBase {

    /**
     * The same singleton the activities use, rebuilt after the base class cleared it before the
     * test.
     */
    private RecordDatabase db() {
        return RecordDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Bookmarks a, b, c (c is the newest, so the list shows c, b, a), then the screen. */
    private BookMarkActivity screen(String... names) {
        for (String name : names) {
            db().addCollection(null, "http://" + name + ".example/", name);
        }
        return launch(BookMarkActivity.class);
    }

    private static List<String> titles(BookMarkActivity marks) {
        RecyclerView list = marks.findViewById(R.id.rv_bookmark);
        // Rows are only attached after a layout pass; waiting until no layout is requested makes
        // column read the list as it stands after the last change.
        waitUntil(() -> !list.isLayoutRequested());
        return column(list, R.id.mb_title);
    }

    private static void select(BookMarkActivity marks, int... rows) {
        RecyclerView list = marks.findViewById(R.id.rv_bookmark);
        // Switches the list into edit mode first; select with no rows only does this, as the
        // delete test needs before select all.
        marks.findViewById(R.id.ll_editbn).performClick();
        for (int row : rows) {
            // getChildAt counts attached rows, so the row must be on screen; in a list of three,
            // index 2 is the oldest item.
            list.getChildAt(row).performClick();
        }
    }

    private static void more(BookMarkActivity marks, int action) {
        marks.findViewById(R.id.ll_more).performClick();
        // The action is looked up in the activity's own view tree once the more menu has been
        // opened.
        marks.findViewById(action).performClick();
    }

    @Test
    public void bookmarkScreenRenamesOneAndOpensIt() {
        db().addCollection(null, "http://a.example/", "Alpha");
        db().addCollection(null, "http://b.example/", "Beta");
        MainActivity main = launch(MainActivity.class);
        main.findViewById(R.id.ll_bookmark).performClick();
        BookMarkActivity marks = follow(main, BookMarkActivity.class);
        // Beta was added last, so it comes first.
        assertEquals(asList("Beta", "Alpha"), titles(marks));

        // Row 1 is Alpha; renamed to Gamma it keeps its place after Beta.
        select(marks, 1);
        more(marks, R.id.ll_edit);
        BookMarkEditActivity edit = follow(marks, BookMarkEditActivity.class);
        ((EditText) edit.findViewById(R.id.et_title)).setText("Gamma");
        edit.findViewById(R.id.btn_ok).performClick();
        assertTrue(edit.isFinishing());
        // The open bookmark screen shows the new title without being relaunched.
        assertEquals(asList("Beta", "Gamma"), titles(marks));

        ((RecyclerView) marks.findViewById(R.id.rv_bookmark)).getChildAt(1).performClick();
        assertEquals("http://a.example/", lastLoaded());
        assertTrue(marks.isFinishing());
    }

    @Test
    public void barAddsReachTheHomeGridStoppedMeanwhile() {
        db().addCollection(null, "http://a.example/", "Alpha");
        MainActivity main = launch(MainActivity.class);
        main.findViewById(R.id.ll_bookmark).performClick();
        BookMarkActivity marks = follow(main, BookMarkActivity.class);
        // Main is stopped while the bookmark screen is in front, as Android does; the add button
        // then puts Alpha on the navigation grid while main is stopped.
        controller(main).pause().stop();
        marks.findViewById(R.id.btn_addmark).performClick();
        controller(marks).pause();
        // Main resumes before the bookmark screen is stopped and destroyed, the order of a back
        // press; the grid must still show the addition made while main was stopped.
        controller(main).restart().resume();
        controller(marks).stop().destroy();
        View grid = FragmentRegistry.webFragments.get(0).getHomeLayout().findViewById(R.id.rv_favorite);
        // Polled, because the grid on the first window's home layout may update through the
        // looper.
        waitUntil(() -> texts(grid).contains("Alpha"));
    }

    @Test
    public void editScreenAsksForTitleAndUrl() {
        // The "title" and "url" extras fill the two fields in advance.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookMarkEditActivity.class)
                .putExtra("title", "Alpha").putExtra("url", "http://a.example/");
        BookMarkEditActivity edit = launch(BookMarkEditActivity.class, intent);
        EditText title = edit.findViewById(R.id.et_title);
        EditText url = edit.findViewById(R.id.et_url);
        // The title is checked first; with a title set, an empty url gives the second toast, and
        // neither check lets the screen finish.
        title.setText("");
        edit.findViewById(R.id.btn_ok).performClick();
        assertTrue(toastShown("请输入书签标题"));
        title.setText("Beta");
        url.setText("");
        edit.findViewById(R.id.btn_ok).performClick();
        assertTrue(toastShown("请输入书签网址"));
        assertFalse(edit.isFinishing());
    }

    @Test
    public void searchFiltersAndMovedToTopStaysAfterReload() {
        BookMarkActivity marks = screen("a", "b", "c");
        EditText search = marks.findViewById(R.id.editText);
        search.setText("b.ex");
        assertEquals(asList("b"), titles(marks));
        search.setText("none");
        assertEquals(asList(), titles(marks));
        search.setText("");
        assertEquals(asList("c", "b", "a"), titles(marks));
        assertEquals(View.VISIBLE, marks.findViewById(R.id.iv_editbtn).getVisibility());

        // Row 2 is a, the oldest; pinning it gives a, c, b, and the bottom bar hides as edit mode
        // ends.
        select(marks, 2);
        more(marks, R.id.ll_top);
        assertTrue(toastShown("置顶成功"));
        assertEquals(asList("a", "c", "b"), titles(marks));
        assertEquals(View.GONE, marks.findViewById(R.id.bottom_bookmark).getVisibility());
        // Row 2 is now b; a freshly launched screen then reads b, a, c, so the pin order comes
        // from the database, not from the old adapter.
        select(marks, 2);
        more(marks, R.id.ll_top);
        assertEquals(asList("b", "a", "c"), titles(launch(BookMarkActivity.class)));
    }

    @Test
    public void deleteTakesQuotedUrlsAndSelectAllEndsWithEditMode() {
        // Seeded before a and b, so it is shown last, at row 2; its url holds single quotes, and
        // deleting it must leave just b and a.
        db().addCollection(null, "http://q.example/?a='1'", "quoted");
        BookMarkActivity marks = screen("a", "b");
        select(marks, 2);
        marks.findViewById(R.id.rl_delete).performClick();
        assertEquals(asList("b", "a"), titles(marks));

        select(marks);
        marks.findViewById(R.id.ll_all).performClick();
        // Called only to wait for the relayout after select all, so the next click meets freshly
        // bound rows.
        titles(marks);
        // btn_edit leaves edit mode and hides the bottom bar; select all is then redone from the
        // start before the delete.
        marks.findViewById(R.id.btn_edit).performClick();
        titles(marks);
        assertEquals(View.GONE, marks.findViewById(R.id.bottom_bookmark).getVisibility());
        select(marks);
        marks.findViewById(R.id.ll_all).performClick();
        titles(marks);
        marks.findViewById(R.id.rl_delete).performClick();
        // With every row selected, delete empties the table and the empty-state view shows.
        assertTrue(db().getAllCollections().isEmpty());
        assertEquals(View.VISIBLE, marks.findViewById(R.id.bookmark_empty).getVisibility());
    }

    @Test
    public void addingToNavigationBarStopsAtSix() {
        // Four navigation items exist before the screen opens; the toasts and the final list show
        // a cap of six.
        for (int i = 0; i < 4; i++) {
            db().addNavigationItem(null, "nav" + i, "http://nav" + i + ".example/", 1);
        }
        BookMarkActivity marks = screen("a", "b", "c");
        // Row 0 is c; adding it makes five.
        select(marks, 0);
        more(marks, R.id.ll_add);
        assertTrue(toastShown("添加成功"));
        // With one slot left only b goes in, and the toast reports one added; the next press finds
        // six items and adds nothing.
        marks.findViewById(R.id.btn_addmark).performClick();
        assertTrue(toastShown("已添加1个书签到导航栏,达到上限无法继续添加"));
        marks.findViewById(R.id.btn_addmark).performClick();
        assertTrue(toastShown("导航栏已达上限,无法继续添加"));
        // Selecting c again, which is already in the bar, gives the toast for a selection that is
        // all added already.
        select(marks, 0);
        more(marks, R.id.ll_add);
        assertTrue(toastShown("均为已添加的书签"));

        List<String> urls = new ArrayList<>();
        for (Map<String, Object> row : db().queryFavorites()) {
            urls.add((String) row.get("url"));
        }
        // The four seeded items, then c and b in the order they were added.
        assertEquals(asList("http://nav0.example/", "http://nav1.example/", "http://nav2.example/",
                "http://nav3.example/", "http://c.example/", "http://b.example/"), urls);
    }

    @Test
    public void checksFollowTheirRowsThroughScrollingSearchAndSelectAll() {
        String[] names = new String[20];
        for (int i = 0; i < names.length; i++) {
            names[i] = "a" + i;
        }
        // Twenty bookmarks with a19 the newest, so a19 is shown first.
        BookMarkActivity marks = screen(names);
        RecyclerView list = marks.findViewById(R.id.rv_bookmark);
        // a19 is ticked, scrolled far away and back so its view gets recycled; the tick must come
        // from the item's state, not from the reused view.
        select(marks, 0);
        list.scrollToPosition(19);
        // Waits for the layout at the far end before scrolling back.
        titles(marks);
        list.scrollToPosition(0);
        assertEquals("a19", titles(marks).get(0));
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.cb_mb)).isChecked());

        EditText search = marks.findViewById(R.id.editText);
        // The filter shows only a5, which is not ticked; a19 stays selected but hidden, and delete
        // removes nothing, so all 20 remain.
        search.setText("a5.ex");
        assertEquals(asList("a5"), titles(marks));
        marks.findViewById(R.id.rl_delete).performClick();
        assertEquals(20, db().getAllCollections().size());

        search.setText("");
        select(marks);
        // With the filter cleared, select all covers all 20 items, including rows never laid out,
        // and delete empties the table.
        marks.findViewById(R.id.ll_all).performClick();
        marks.findViewById(R.id.rl_delete).performClick();
        assertTrue(db().getAllCollections().isEmpty());
    }
}
