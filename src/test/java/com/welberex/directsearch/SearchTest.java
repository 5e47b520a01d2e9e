/*
 * Drives the search screen opened from the home search box against the stub servers, covering the
 * hot list, suggestions, query history and what Enter loads. search builds the expected search url
 * for some words, list waits until a list has a given number of items, queries reads the stored
 * query history, and enter sends the Enter key. Typed text that is a url is loaded as a url, with
 * http added when it has no scheme. Other text is searched, or the hint is when the box is empty,
 * and every search is stored as a query, newest first. The last test holds back the hot list reply
 * to check that the list changes only on the UI thread and that a failed suggestion request
 * crashes nothing.
 */
package com.welberex.directsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.HttpClient;
import app.data.RecordDatabase;

import com.library.flowlayout.FlowLayoutManager;
import com.sun.net.httpserver.HttpServer;
import com.welberex.directsearch.module.QueryItem;
import com.welberex.directsearch.utils.CommonUtil;

import org.junit.Test;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** The search screen opened from the home search box. */
public class SearchTest extends HomeTestBase {
    private static final String SEARCH = "https://wap.sogou.com/web/sl?bid=YOUR_SOGOU_BID&keyword=";

    /** The search URL of these words, each reserved or non-ASCII character percent-encoded. */
    private static String search(String words) {
        // URLEncoder writes a space as +, while the expected urls use %20; a literal plus is
        // already encoded as %2B, so the replace only affects spaces. For example, the third Enter
        // case becomes c%2B%2B%20%26%20c%23.
        return SEARCH + URLEncoder.encode(words, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private EditActivity openSearch(MainActivity main) {
        home(R.id.rl_edittext).performClick();
        return follow(main, EditActivity.class);
    }

    private static RecyclerView list(EditActivity edit, int id, int count) {
        RecyclerView list = edit.findViewById(id);
        // The adapter must hold exactly count items, and at least one but no more than count rows
        // must be laid out.
        waitUntil(() -> list.getAdapter().getItemCount() == count && list.getChildCount() > 0 && list.getChildCount() <= count);
        return list;
    }

    private static List<String> queries(MainActivity main) {
        List<String> out = new ArrayList<>();
        for (QueryItem item : RecordDatabase.getInstance(main).getHistory()) {
            out.add(item.getQuery());
        }
        return out;
    }

    @Test
    public void homeSearchBoxShowsHintAndHotListAndSearchesATappedSuggestion() {
        MainActivity main = openHome();
        // The ticker's text at the moment the search screen opens becomes the screen's hint.
        String hint = ticker();
        EditActivity edit = openSearch(main);
        assertEquals(hint, ((TextView) edit.findViewById(R.id.tv_hint)).getText().toString());
        list(edit, R.id.rv_topnews, 6);

        EditText box = edit.findViewById(R.id.editText);
        box.setText("北京");
        // Two characters give ten suggestions, and adding a third narrows them to one.
        list(edit, R.id.rv_searchadd, 10);
        box.append("大");
        RecyclerView suggestions = list(edit, R.id.rv_searchadd, 1);
        assertEquals("北京大学", texts(suggestions.getChildAt(0)).get(0));
        suggestions.getChildAt(0).performClick();

        // Tapping the suggestion loads its search url, closes the screen and stores the suggestion
        // as the only query.
        assertEquals(search("北京大学"), lastLoaded());
        assertTrue(edit.isFinishing());
        assertEquals(List.of("北京大学"), queries(main));
    }

    @Test
    public void enterOpensUrlsWithHttpAddedAndSearchesWordsOrTheHint() {
        MainActivity main = openHome();
        String hint = ticker();
        String[][] cases = {{"baidu", "http://baidu.com"}, {"北京天气", search("北京天气")},
                {"c++ & c#", SEARCH + "c%2B%2B%20%26%20c%23"}, {"", search(hint)}};
        for (String[] c : cases) {
            EditActivity edit = openSearch(main);
            EditText box = edit.findViewById(R.id.editText);
            box.setText(c[0]);
            if (c[0].equals("baidu")) {
                assertEquals(View.VISIBLE, edit.findViewById(R.id.bottom_searchhit).getVisibility());
                // When the box holds baidu, a suggestion bar appears, and this button turns the
                // text into a host, which Enter then opens with http added.
                edit.findViewById(R.id.tv_hit4).performClick();
                assertEquals("baidu.com", box.getText().toString());
            }
            assertTrue(enter(edit).isFinishing());
            assertEquals(c[1], lastLoaded());
        }
        // the url bar shows the page that started loading and opens the search screen with it
        android.webkit.WebView view = (android.webkit.WebView) page().getWebView().getView();
        // Marks a search url as started, so that the url bar shows it.
        shadowOf(view).getWebViewClient().onPageStarted(view, SEARCH + hint, null);
        main.findViewById(R.id.tv_url).performClick();
        EditActivity edit = follow(main, EditActivity.class);
        // The search screen opens with the page url in the box, and Enter loads that url unchanged
        // instead of searching it.
        assertEquals(SEARCH + hint, ((EditText) edit.findViewById(R.id.editText)).getText().toString());
        enter(edit);
        assertEquals(SEARCH + hint, lastLoaded());
        // Newest first. The url from the url bar is stored as it stood, and baidu.com is stored
        // after completion, without the scheme.
        assertEquals(List.of(SEARCH + hint, hint, "c++ & c#", "北京天气", "baidu.com"), queries(main));
    }

    private static EditActivity enter(EditActivity edit) {
        edit.findViewById(R.id.editText).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        return edit;
    }

    @Test
    public void historyShowsSixNewestInAFlowAndTappedHistoryOrHotEntriesAreSearched() {
        MainActivity main = openHome();
        // Seven queries, one more than the history list shows.
        for (int i = 1; i <= 7; i++) {
            RecordDatabase.getInstance(main).addHistory("q" + i, false);
        }
        EditActivity edit = openSearch(main);
        RecyclerView history = list(edit, R.id.rv_query, 6);
        assertTrue(history.getLayoutManager() instanceof FlowLayoutManager);
        assertEquals("q7", texts(history.getChildAt(0)).get(0));
        // The sixth row is q2, because q7 down to q2 are shown newest first; plain letters need no
        // encoding.
        history.getChildAt(5).performClick();
        assertEquals(SEARCH + "q2", lastLoaded());

        edit = openSearch(main);
        // Searching q2 again puts it at the front.
        assertEquals("q2", texts(list(edit, R.id.rv_query, 6).getChildAt(0)).get(0));
        list(edit, R.id.rv_topnews, 6).getChildAt(1).performClick();
        assertEquals(search("全国天气预报"), lastLoaded());
        // The tapped hot entry's name is searched and stored as the newest query.
        assertEquals("全国天气预报", queries(main).get(0));
    }

    @Test
    public void hotReplyChangesTheListOnTheUiThreadAndASuggestionReplyWithoutWordsIsSkipped() throws Exception {
        MainActivity main = openHome();
        ticker();
        // a backend that holds the hot list until asked, then answers it, and answers suggestions with an error
        CountDownLatch answer = new CountDownLatch(1);
        AtomicInteger failed = new AtomicInteger();
        HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/", ex -> {
            if (ex.getRequestURI().getPath().equals("/hot")) {
                byte[] hot = "{code:200,data:[{name:'新闻',url:'http://news.stub/'}]}".getBytes(StandardCharsets.UTF_8);
                try {
                    answer.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                ex.sendResponseHeaders(200, hot.length);
                ex.getResponseBody().write(hot);
            } else {
                // Any path other than the hot list gets a 502 with no body, and each one is
                // counted so the test can wait for the suggestion request.
                ex.sendResponseHeaders(502, -1);
                failed.incrementAndGet();
            }
            ex.close();
        });
        backend.start();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", String.valueOf(backend.getAddress().getPort()));
        HttpClient.initClient(); // no pooled connection to the stubs server
        try {
            EditActivity edit = openSearch(main);
            // The live list the screen holds, plus a copy of it taken before the reply is let
            // through.
            List<?> hot = EditActivity.getTopNewsData(edit);
            List<?> shown = new ArrayList<>(hot);
            answer.countDown();
            // Polls for up to 5 s until the reply's thread has posted to the main looper, where
            // the posted work waits until the test lets the looper run.
            for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
                Thread.sleep(20); // until the reply's thread has posted to the UI thread, which has not run yet
            }
            // The list must be unchanged until the UI thread runs; list below lets it run and
            // finds the one hot row, with its rank and name.
            assertEquals(shown, hot);
            assertEquals(List.of("1", "新闻"), texts(list(edit, R.id.rv_topnews, 1).getChildAt(0)));

            ((EditText) edit.findViewById(R.id.editText)).setText("java");
            waitUntil(() -> failed.get() > 0);
            Thread.sleep(300);
        } finally {
            System.setProperty("http.proxyPort", port);
            Thread.setDefaultUncaughtExceptionHandler(old);
            backend.stop(0);
        }
        // A suggestion reply without words must be skipped rather than crash any thread.
        assertEquals(List.of(), crashes);
    }

    @Test
    public void isUrlAcceptsHostsAddressesAndSchemesButNotWords() {
        for (String url : new String[]{"www.baidu.com", "m.sina.com.cn/news?id=1", "192.168.1.1:8080", "http://localhost"}) {
            // Accepted: a host with dots, a host with a path and query, an address with a port,
            // and a scheme before a host that has no dot.
            assertTrue(url, CommonUtil.isUrl(url));
        }
        for (String word : new String[]{"北京天气", "hello world.com", "http://a b", "localhost", "1.5", "v1.2", "abc", ""}) {
            // Rejected: words, text containing a space even after a scheme, a bare host name with
            // no dot or scheme, numbers and version-like strings, a plain word, and the empty
            // string.
            assertFalse(word, CommonUtil.isUrl(word));
        }
    }
}
