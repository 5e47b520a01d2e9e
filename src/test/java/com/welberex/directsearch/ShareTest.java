/*
 * Checks the text the app hands to the system chooser. Before any page is loaded, the main
 * screen's share icon sends a fixed download-address prefix; after a page is loaded, it sends that
 * page's URL. In edit mode, the bookmark list shares the selected bookmarks as name-and-URL lines.
 * shared() consumes the next start the shadow recorded, so each share click needs exactly one
 * call.
 */
package com.welberex.directsearch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.welberex.directsearch.module.WebLoad;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.data.RecordDatabase;

/** Sharing a page or bookmarks through the system chooser. */
public class ShareTest extends AppTestBase {

    /** The text of the ACTION_SEND the chooser the activity started last carries. */
    private static String shared(Activity from) {
        Intent chooser = shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareIconSharesThePageUrl() {
        MainActivity main = launch(MainActivity.class);
        main.findViewById(R.id.iv_share).performClick();
        assertEquals("直接搜索APP下载地址：", shared(main));
        MainActivity.Webload(new WebLoad("http://a.example/page"));
        main.findViewById(R.id.iv_share).performClick();
        assertEquals("http://a.example/page", shared(main));
    }

    @Test
    public void bookmarkShareSendsNamesAndUrls() {
        RecordDatabase db = RecordDatabase.getInstance(RuntimeEnvironment.getApplication());
        // The icon is passed as null; only name and URL reach the shared text.
        db.addCollection(null, "http://a.example/", "Alpha");
        db.addCollection(null, "http://b.example/", "Beta");
        BookMarkActivity marks = launch(BookMarkActivity.class);
        RecyclerView list = marks.findViewById(R.id.rv_bookmark);
        waitUntil(() -> list.getChildCount() == 2);
        marks.findViewById(R.id.ll_editbn).performClick();
        // Rows are selected second-first. The expected text still lists Alpha before Beta, each
        // entry as name, two spaces, URL and a newline.
        list.getChildAt(1).performClick();
        list.getChildAt(0).performClick();
        marks.findViewById(R.id.ll_more).performClick();
        marks.findViewById(R.id.ll_share).performClick();
        assertEquals("Alpha  http://a.example/\nBeta  http://b.example/\n", shared(marks));
    }
}
