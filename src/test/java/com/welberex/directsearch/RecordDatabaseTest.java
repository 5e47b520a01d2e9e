/*
 * Checks RecordDatabase without the UI. Navigation entries mark bookmark and history rows by url,
 * not by name. History is grouped by day, with the newest day first and the newest entry first
 * within a day. row builds a map in the shape the database methods take, and marks reads the added
 * flags from history items.
 */
package com.welberex.directsearch;

import static org.junit.Assert.assertEquals;

import app.data.RecordDatabase;

import com.welberex.directsearch.module.HistoryItem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The rules under bookmarks, history and the navigation bar: navigation marks go by url; history is grouped by date, newest first. */
public class RecordDatabaseTest extends AppTestBase {

    /**
     * Keys go in the order name, url, icon, date, and the icon is empty.
     */
    private static Map<String, Object> row(String name, String url, String date) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("name", name);
        row.put("url", url);
        row.put("icon", new byte[0]);
        row.put("date", date);
        return row;
    }

    private static List<Boolean> marks(List<HistoryItem> items) {
        List<Boolean> out = new ArrayList<>();
        items.forEach(item -> out.add(item.isAdd()));
        return out;
    }

    @Test
    public void navigationMarksMatchUrlsNotNames() {
        RecordDatabase db = RecordDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.addNavigationItem(new byte[0], "Same", "http://a.example/", 1);
        db.addNavigationItem(new byte[0], "Other", "http://b.example/it's", 4);
        List<Map<String, Object>> favorites = db.queryFavorites();
        List<Map<String, Object>> rows = List.of(row("Same", "http://c.example/", null),
                row("X", "http://a.example/", null), row("Y", "http://b.example/it's", null));

        // Only the row whose url is not on the bar is left: the name Same matches the first
        // navigation entry, but its url does not.
        assertEquals(List.of(rows.get(0)), db.filterNotAdded(favorites, rows));
        List<Boolean> merged = new ArrayList<>();
        db.mergeFavorites(favorites, rows).forEach(r -> merged.add((Boolean) r.get("add")));
        // Each row gets an add flag by url: false for the first, true for the other two.
        assertEquals(List.of(false, true, true), merged);

        Map<String, List<HistoryItem>> groups = new LinkedHashMap<>();
        groups.put("2024-05-02", List.of(new HistoryItem(1, "Same", "http://c.example/", null, true),
                new HistoryItem(2, "X", "http://a.example/", null, false)));
        groups.put("2024-05-01", List.of(new HistoryItem(3, "Y", "http://b.example/it's", null, false)));
        // The grouped overload keeps the day order and resets each item's flag by url, so the
        // first item's true becomes false and the second's false becomes true.
        Map<String, List<HistoryItem>> history = db.mergeFavorites(favorites, groups);
        assertEquals(List.of("2024-05-02", "2024-05-01"), new ArrayList<>(history.keySet()));
        assertEquals(List.of(false, true), marks(history.get("2024-05-02")));
        assertEquals(List.of(true), marks(history.get("2024-05-01")));
    }

    @Test
    public void historyIsGroupedByDateNewestFirst() {
        RecordDatabase db = RecordDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.saveHistories(new ArrayList<>(List.of(row("u1", "http://1/", "2024-01-02"), row("u2", "http://2/", "2024-03-01"),
                row("u3", "http://3/", "2023-12-31"), row("u4", "http://4/", "2024-03-01"))));
        // Two adds of the same url today leave one entry, carrying the later name.
        db.addHistory("http://5/", "u5", new byte[0]);
        db.addHistory("http://5/", "u5 again", new byte[0]);
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

        Map<String, List<HistoryItem>> groups = db.getHistoryMap();
        // Today's group comes first, then the saved days, newest first.
        assertEquals(List.of(today, "2024-03-01", "2024-01-02", "2023-12-31"), new ArrayList<>(groups.keySet()));
        assertEquals("u5 again", groups.get(today).get(0).getHistoryNAME());
        assertEquals(1, groups.get(today).size());
        // Of the two rows saved on the same day, the one saved later comes first.
        assertEquals("u4", groups.get("2024-03-01").get(0).getHistoryNAME());
        assertEquals("u2", groups.get("2024-03-01").get(1).getHistoryNAME());
    }
}
