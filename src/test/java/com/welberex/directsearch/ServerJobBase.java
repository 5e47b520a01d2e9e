/*
 * Sets up and checks a logged-in state against the stub server. A test writes a token and name
 * into the default prefs and seeds data with a test image. It then compares the app's database
 * rows, read one field at a time, with the lists the server itself returns for that token.
 * Settings rows are reached by adapter position.
 */
package com.welberex.directsearch;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** What the login, sync and feedback tests share: prefs, an icon, the server's lists, a tap on a settings row. */
abstract class ServerJobBase extends AppTestBase {

    /**
     * FirstStart is written false together with the login, so a start behaves as a later start
     * rather than a first one. commit writes at once, before the activity under test reads the
     * prefs.
     */
    static void storeLogin(String token, String name) {
        prefs().edit().putBoolean("FirstStart", false).putString("user_token", token).putString("user_name", name).commit();
    }

    static byte[] png() throws IOException {
        return Files.readAllBytes(Paths.get("stubs", "data", "files", "news.png"));
    }

    /** The server's answer to a sync that sends nothing: all it holds of that kind for the token's user. */
    static String serverList(String token, String kind) throws IOException {
        Request request = new Request.Builder().url("http://203.0.113.10:19295/auth/" + kind + "/sync")
                .header("Authorization", "token " + token)
                .post(new FormBody.Builder().add(kind + "List", "[]").build()).build();
        // The body is read as one string. An unknown token also comes back this way, as JSON
        // carrying code 401 under HTTP 200, not as an exception.
        return new OkHttpClient().newCall(request).execute().body().string();
    }

    /**
     * A row without the key gives null at its index, so indexes in the result line up with the
     * rows.
     */
    static List<Object> column(List<Map<String, Object>> rows, String key) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            out.add(row.get(key));
        }
        return out;
    }

    static void clickSettingRow(SettingActivity settings, int position) {
        RecyclerView list = settings.recyclerView;
        // findViewHolderForAdapterPosition gives null until that row is bound, hence the wait
        // before the click.
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }
}
