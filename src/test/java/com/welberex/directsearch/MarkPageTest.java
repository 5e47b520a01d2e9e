/*
 * Opens a page in the current window, bookmarks it from the extra panel, then renames and pins it
 * through the bookmark edit panel, checking the database after each step. It then reopens the
 * panel to find the add entry disabled and the bookmark icon on, and goes back to the home page to
 * find the pinned tile in the navigation grid.
 */
package com.welberex.directsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import app.data.RecordDatabase;

import org.junit.Test;

/** Bookmark the page on show from the extra panel, rename it and pin it to the navigation bar. */
public class MarkPageTest extends AppTestBase {

    @Test
    public void addMarkStoresPageAndEditPanelRenamesAndPinsIt() {
        MainActivity main = launch(MainActivity.class);
        // The url holds a single quote, and it must come back from the bookmark table unchanged.
        WebViewFragment page = Pages.open("http://example.com/a'b");
        RecordDatabase db = RecordDatabase.getInstance(main);

        main.findViewById(R.id.extra_button).performClick();
        assertTrue(main.findViewById(R.id.ll_addmark).isEnabled());
        main.findViewById(R.id.ll_addmark).performClick();
        assertEquals("http://example.com/a'b", db.getAllCollections().get(0).get("url"));

        main.findViewById(R.id.btn_bmedit).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_editbm).getVisibility());
        ((EditText) main.findViewById(R.id.et_editbm)).setText("Renamed");
        // Ticking this before the OK button is what pins the mark, so the rename must reach both
        // the bookmark row and the navigation row.
        main.findViewById(R.id.ll_cbedit).performClick();
        main.findViewById(R.id.btn_ebok).performClick();
        assertEquals("Renamed", db.getAllCollections().get(0).get("name"));
        assertEquals("Renamed", db.queryFavorites().get(0).get("name"));

        main.findViewById(R.id.extra_button).performClick();
        // Once the page is marked, the add entry is disabled, and the icon must match the
        // bookmark_on drawable pixel by pixel.
        assertFalse(main.findViewById(R.id.ll_addmark).isEnabled());
        ImageView icon = main.findViewById(R.id.iv_bookmark);
        assertTrue(((BitmapDrawable) icon.getDrawable()).getBitmap()
                .sameAs(BitmapFactory.decodeResource(main.getResources(), R.drawable.bookmark_on)));
        main.onBackPressed(); // closes the panel
        main.onBackPressed(); // back to the home page, whose grid shows the pinned page
        // "Renamed" has seven characters, so the tile is expected to read "Rename".
        waitUntil(() -> texts(page.getView().findViewById(R.id.rv_favorite)).contains("Rename")); // the grid shows six characters
    }
}
