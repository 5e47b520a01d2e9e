/*
 * Opens the clean screen, ticks rows of its seven-row list and presses clean, then checks cookies
 * through com.tencent.smtt's CookieManager and form data through the shadowed WebViewDatabase. As
 * the assertions show, row 0 clears cookies and row 4 clears form data, and pressing with nothing
 * ticked only prompts. The last test uses a short landscape screen where not every row fits, so
 * ticks must survive scrolling and recycling.
 */
package com.welberex.directsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebViewDatabase;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.smtt.sdk.CookieManager;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Clearing browser data. */
public class CleanTest extends AppTestBase {

    private static void tick(CleanActicity clean, int row) {
        RecyclerView rows = clean.findViewById(R.id.rv_clean);
        // Waits until all seven rows are attached, because rows are clicked by child index.
        waitUntil(() -> rows.getChildCount() == 7);
        rows.getChildAt(row).performClick();
    }

    @Test
    public void checkedCookiesAreCleared() {
        CookieManager.getInstance().setCookie("http://a.example/", "k=v");
        assertEquals("k=v", CookieManager.getInstance().getCookie("http://a.example/"));
        MainActivity main = launch(MainActivity.class);
        main.findViewById(R.id.ll_add).performClick();
        CleanActicity clean = follow(main, CleanActicity.class);
        tick(clean, 0);
        clean.findViewById(R.id.btn_clean).performClick();
        assertTrue(toastShown("清除完成"));
        assertNull(CookieManager.getInstance().getCookie("http://a.example/"));
    }

    @Test
    public void onlyTheCheckedKindsAreClearedAndNoneAsksForAChoice() {
        CookieManager.getInstance().setCookie("http://a.example/", "k=v");
        CleanActicity clean = launch(CleanActicity.class);
        // Nothing is ticked yet, so pressing clean only brings up the prompt toast.
        clean.findViewById(R.id.btn_clean).performClick();
        assertTrue(toastShown("请选择要清除的痕迹"));
        tick(clean, 4);
        clean.findViewById(R.id.btn_clean).performClick();
        // Only form data was cleared; the cookie is still there.
        assertTrue(shadowOf(WebViewDatabase.getInstance(clean)).wasClearFormDataCalled());
        assertEquals("k=v", CookieManager.getInstance().getCookie("http://a.example/"));
        RecyclerView rows = clean.findViewById(R.id.rv_clean);
        waitUntil(() -> !rows.isLayoutRequested());
        // After cleaning, the ticked row shows unchecked again.
        assertFalse(((CheckBox) rows.getChildAt(4).findViewById(R.id.cb_clean)).isChecked());
    }

    @Test
    @Config(qualifiers = "w320dp-h240dp-land")
    public void checksKeptOnAShortScreenAndAfterScrolling() {
        CookieManager.getInstance().setCookie("http://a.example/", "k=v");
        CleanActicity clean = launch(CleanActicity.class);
        RecyclerView rows = clean.findViewById(R.id.rv_clean);
        waitUntil(() -> rows.getChildCount() > 0 && !rows.isLayoutRequested());
        // Fewer than seven rows fit, so row 4 is reached through findViewHolderForAdapterPosition
        // after scrolling rather than by child index.
        assertTrue(rows.getChildCount() < 7);
        rows.getChildAt(0).performClick();
        rows.scrollToPosition(6);
        waitUntil(() -> !rows.isLayoutRequested());
        rows.findViewHolderForAdapterPosition(4).itemView.performClick();
        rows.scrollToPosition(0);
        waitUntil(() -> !rows.isLayoutRequested());
        // Row 0 was scrolled away and back; its tick must come from the item's state, and cleaning
        // then clears both cookies and form data.
        assertTrue(((CheckBox) rows.getChildAt(0).findViewById(R.id.cb_clean)).isChecked());
        clean.findViewById(R.id.btn_clean).performClick();
        assertNull(CookieManager.getInstance().getCookie("http://a.example/"));
        assertTrue(shadowOf(WebViewDatabase.getInstance(clean)).wasClearFormDataCalled());
    }
}
