/*
 * Opens the hot list from the first home grid entry, checks its 12 entries and the third row's
 * rank and title, then taps that row, which loads a search in the main window and closes the list.
 */
package com.welberex.directsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.List;

/** 热搜 in the home grid opens the hot list; a tap loads the entry in the main window. */
public class HotListTest extends HomeTestBase {

    @Test
    public void hotGridEntryListsHotSearchesAndOpensTheTappedOne() {
        MainActivity main = openHome();
        RecyclerView grid = (RecyclerView) home(R.id.rv_favorite);
        // The grid fills after layout, and child 0 is the hot-search entry.
        waitUntil(() -> grid.getChildCount() > 0);
        grid.getChildAt(0).performClick();
        TopNewsActivity hot = follow(main, TopNewsActivity.class);

        RecyclerView list = hot.findViewById(R.id.rv_topnews);
        // The test waits for more than 2 children so that child 2 exists.
        waitUntil(() -> list.getAdapter() != null && list.getChildCount() > 2);
        assertEquals(12, list.getAdapter().getItemCount());
        // texts returns the row's strings in order: the rank, then the title.
        assertEquals(List.of("3", "新能源汽车销量"), texts(list.getChildAt(2)));
        list.getChildAt(2).performClick();
        // The expected search address for the tapped entry.
        assertEquals("http://www.baidu.com/s?wd=%E6%96%B0%E8%83%BD%E6%BA%90%E6%B1%BD%E8%BD%A6%E9%94%80%E9%87%8F", lastLoaded());
        assertTrue(hot.isFinishing());
    }
}
