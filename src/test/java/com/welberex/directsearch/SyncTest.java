/*
 * Seeds the stub server and the app's database with different bookmarks and history for one phone,
 * then launches the splash with that login stored. The start-up sync is expected to merge both
 * ways: the app gains the server's rows with icons and dates intact, and the server gains the
 * app's. The second test stores a token the server never issued. It expects both start-up syncs
 * and the settings sync row to report an expired login and blank the stored name and token.
 */
package com.welberex.directsearch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.data.RecordDatabase;

import com.welberex.directsearch.utils.CommonUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** A start with a stored login syncs bookmarks and history both ways; an unknown token is dropped. */
public class SyncTest extends ServerJobBase {

    @Test
    public void startWithStoredLoginSyncsBookmarksAndHistoryBothWays() throws Exception {
        String phone = "13700000001";
        String token = server.login(phone);
        storeLogin(token, phone);
        // The server holds two bookmarks, one without an icon, and one history entry, while the
        // app holds one of each. A full merge therefore gives 3 bookmarks and 2 history rows.
        server.addCollection(phone, "http://server.example/mark", "server mark", png());
        server.addCollection(phone, "http://server.example/plain", "no icon", null);
        server.addHistory(phone, "http://server.example/seen", "server page", "2024-01-02", png());
        RecordDatabase db = RecordDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.addCollection(png(), "http://app.example/mark", "app mark");
        db.addHistory("http://app.example/seen", "app page", png());

        launch(SplashActivity.class);

        waitUntil(() -> db.getAllCollections().size() == 3 && db.getAllHistory().size() == 2);
        List<Map<String, Object>> marks = db.getAllCollections();
        assertTrue(column(marks, "url").containsAll(Arrays.asList("http://server.example/mark",
                "http://server.example/plain", "http://app.example/mark")));
        Map<String, Object> fromServer = marks.get(column(marks, "url").indexOf("http://server.example/mark"));
        // The server sends icons as Base64, and the test image must decode back to 120 by 80, so
        // the bytes survive the round trip.
        Bitmap icon = CommonUtil.bytesToBitmap((byte[]) fromServer.get("icon"));
        assertEquals(120, icon.getWidth());
        assertEquals(80, icon.getHeight());
        // The server answers a missing icon as an empty string, which the app must store as null.
        assertNull(marks.get(column(marks, "url").indexOf("http://server.example/plain")).get("icon"));
        List<Map<String, Object>> history = db.getAllHistory();
        Map<String, Object> seen = history.get(column(history, "url").indexOf("http://server.example/seen"));
        // The server appends T00:00:00 to the date; the app is expected to keep only the date
        // part.
        assertEquals("2024-01-02", seen.get("date"));
        assertEquals("server page", seen.get("name"));

        // The app's own rows must already be on the server, so the sync sent them up as well as
        // taking the server's.
        assertTrue(serverList(token, "collection").contains("http://app.example/mark"));
        assertTrue(serverList(token, "history").contains("http://app.example/seen"));
        assertEquals(token, prefs().getString("user_token", ""));
    }

    @Test
    public void unknownTokenIsDroppedAtStartAndBySettingsSync() {
        storeLogin("no-such-token", "13700000002");
        launch(SplashActivity.class);
        // each of the two syncs (bookmarks, history) answers 401 and says so
        waitUntil(() -> ShadowToast.shownToastCount() == 2);
        assertTrue(toastShown("用户登录信息已过期，请重新登录"));
        // With a default of "x", the check fails if the key were removed; the stored value has to
        // be an empty string.
        assertEquals("", prefs().getString("user_token", "x"));
        assertEquals("", prefs().getString("user_name", "x"));

        storeLogin("no-such-token", "13700000002");
        SettingActivity settings = launch(SettingActivity.class);
        clickSettingRow(settings, 7);
        // The toast count is cumulative, so 4 means two more toasts, one from each sync the
        // settings row starts.
        waitUntil(() -> ShadowToast.shownToastCount() == 4);
        assertEquals("", prefs().getString("user_token", "x"));
        assertEquals("", prefs().getString("user_name", "x"));
    }
}
