/*
 * Seeds history rows through saveHistories and checks HistoryActivity, opened from the main
 * screen's history button or directly. shown() waits for the list to finish layout and then
 * collects the text of one view id across the visible rows. The tests cover grouping by date,
 * opening an entry, filtering by search, and deleting all rows only after confirmation.
 */
package com.welberex.directsearch;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.data.RecordDatabase;

/** The history screen. */
public class HistoryScreenTest extends AppTestBase {

    /** Visits (name, date) in this order, each at http://name.example/. */
    private static void visited(String... nameDates) {
        // Arguments are read in pairs; an odd count throws at i + 1.
        ArrayList<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < nameDates.length; i += 2) {
            Map<String, Object> row = new HashMap<>();
            row.put("name", nameDates[i]);
            // Each URL is built from the name, and lastLoaded is compared against it.
            row.put("url", "http://" + nameDates[i] + ".example/");
            row.put("date", nameDates[i + 1]);
            rows.add(row);
        }
        // All rows are written in one call, in argument order.
        RecordDatabase.getInstance(RuntimeEnvironment.getApplication()).saveHistories(rows);
    }

    private static List<String> shown(HistoryActivity screen, int id) {
        ExpandableListView list = screen.findViewById(R.id.history_list);
        // After a text or data change the list lays itself out again, and reading before that
        // would return stale children.
        waitUntil(() -> !list.isLayoutRequested());
        return column(list, id);
    }

    @Test
    public void historyScreenGroupsByDateAndOpensAnEntry() {
        // Two visits share the newest date. Dates are listed newest first, and within a date the
        // later-inserted newer comes before new.
        visited("old", "2024-01-02", "new", "2024-03-05", "mid", "2024-02-10", "newer", "2024-03-05");
        MainActivity main = launch(MainActivity.class);
        main.findViewById(R.id.ll_histroy).performClick();
        HistoryActivity screen = follow(main, HistoryActivity.class);
        assertEquals(asList("2024-03-05", "2024-02-10", "2024-01-02"), shown(screen, R.id.history_date));
        assertEquals(asList("newer", "new", "mid", "old"), shown(screen, R.id.web_title));

        ExpandableListView list = screen.findViewById(R.id.history_list);
        // Children run: date header 0, newer 1, new 2, date header 3, mid 4.
        View mid = list.getChildAt(4);
        list.performItemClick(mid, list.getPositionForView(mid), 0);
        // The tapped entry loads in the main window and closes the history screen.
        assertEquals("http://mid.example/", lastLoaded());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void searchFiltersAndDeleteAllNeedsTheConfirmation() {
        visited("alpha", "2024-01-02", "beta", "2024-01-03");
        HistoryActivity screen = launch(HistoryActivity.class);
        EditText search = screen.findViewById(R.id.editText);
        // alp keeps only alpha, and clearing the text brings both back.
        search.setText("alp");
        assertEquals(asList("alpha"), shown(screen, R.id.web_title));
        search.setText("");
        assertEquals(asList("beta", "alpha"), shown(screen, R.id.web_title));

        // The delete button only shows the confirmation bar, and cancel leaves both rows in place.
        screen.findViewById(R.id.btn_delete).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bottom_dh).getVisibility());
        screen.findViewById(R.id.btn_dhcancel).performClick();
        assertEquals(2, RecordDatabase.getInstance(screen).getAllHistory().size());
        // ll_delete followed by OK is the path that clears the table.
        screen.findViewById(R.id.ll_delete).performClick();
        screen.findViewById(R.id.btn_dhok).performClick();
        assertTrue(RecordDatabase.getInstance(screen).getAllHistory().isEmpty());
        assertEquals(asList(), shown(screen, R.id.web_title));
        // Once the table is empty, no titles are shown and the empty view is visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.history_empty).getVisibility());
    }
}
