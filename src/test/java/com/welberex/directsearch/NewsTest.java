/*
 * Follows the 资讯 tile of the home grid to the channel screen, then checks its tabs, news rows,
 * image layouts and article opening against the stub news server. Requests go to the port named by
 * the http.proxyPort property. Tests point it either at a closed socket or at a local server from
 * held, which answers only when a latch is released, and each test that changes the port restores
 * it in finally. With that control, the tests check that a failed request shows a toast and
 * retries, that replies change the lists only on the UI thread, that the tabs refill after the
 * screen is recreated, and that a failure arriving after the screen is gone causes no crash.
 */
package com.welberex.directsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.data.HttpClient;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;
import com.welberex.directsearch.adapter.NewsAdapter;
import com.welberex.directsearch.module.NewsResponse;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/** The 资讯 tile opens ChannelActivity, one tab per channel of the server's list, each a NewsFragment of its news. */
public class NewsTest extends HomeTestBase {

    private ChannelActivity openChannels(MainActivity main) {
        RecyclerView grid = (RecyclerView) home(R.id.rv_favorite);
        // The channel list is a static field of MainActivity that fills after the home page opens,
        // and index 1 of the grid must be the news tile.
        waitUntil(() -> MainActivity.channels.size() == 3 && grid.getChildCount() > 1);
        assertEquals("资讯", texts(grid.getChildAt(1)).get(0));
        grid.getChildAt(1).performClick();
        return follow(main, ChannelActivity.class);
    }

    private static RecyclerView news(ChannelActivity channels, int tab, int rows) {
        ViewPager pager = channels.findViewById(R.id.vp_channel);
        // Takes the tab's fragment from the pager adapter and waits until its list has exactly the
        // given number of rows laid out.
        NewsFragment page = (NewsFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab);
        waitUntil(() -> page.getView() != null && ((RecyclerView) page.getView()).getChildCount() == rows);
        return (RecyclerView) page.getView();
    }

    private static boolean imageShown(View row, int id) {
        // An image counts as shown once its ImageView holds a bitmap, that is, once the download
        // has landed.
        return ((ImageView) row.findViewById(id)).getDrawable() instanceof BitmapDrawable;
    }

    @Test
    public void channelTabsListNewsInOneAndThreeImageRowsAndOpenTheTappedArticle() {
        ChannelActivity channels = openChannels(openHome());
        TabLayout tabs = channels.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("科技", tabs.getTabAt(1).getText().toString());
        // The second tab lists two items.
        assertEquals(2, news(channels, 1, 2).getAdapter().getItemCount());

        RecyclerView list = news(channels, 0, 3);
        View one = list.getChildAt(0);
        // In the first tab, the first row uses the one-image layout and the second row the
        // three-image layout; the two are told apart by which image ids exist.
        View three = list.getChildAt(1);
        assertEquals(List.of("城市公园春季花展开幕", "本地新闻"), texts(one));
        assertTrue(three.findViewById(R.id.iv_3) != null && one.findViewById(R.id.iv_1) == null);
        waitUntil(() -> imageShown(one, R.id.iv) && imageShown(three, R.id.iv_1) && imageShown(three, R.id.iv_3));

        // Tapping a row starts MainActivity with the from flag set and loads the row's article in
        // the web view.
        three.performClick();
        Intent next = shadowOf(channels).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("from", false));
        assertEquals("http://news.stub/files/article.html?id=102", lastLoaded());
    }

    @Test
    public void failedNewsRequestShowsToastAndAsksAgain() throws Exception {
        MainActivity main = openHome();
        waitUntil(() -> MainActivity.channels.size() == 3);
        String port = System.getProperty("http.proxyPort");
        // Binds a free port and closes it at once, so while the property names that port nothing
        // listens there and the news request fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        ChannelActivity channels;
        try {
            channels = openChannels(main);
            waitUntil(() -> toastShown("获取资讯失败"));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // With the real port back, the tab still fills with its three rows, so the failed request
        // must have been sent again.
        news(channels, 0, 3);
    }

    /** Points the app at a news server that holds each request until open is counted down, then answers body or, if null, nothing. */
    private static HttpServer held(CountDownLatch open, String body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            try {
                // Each request blocks here, on the server's thread, until the test releases the
                // latch.
                open.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // With no body, no headers are sent before close, so the client sees the connection
            // end without a reply.
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, bytes.length);
                ex.getResponseBody().write(bytes);
            }
            ex.close();
        });
        server.start();
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        HttpClient.initClient(); // no pooled connection to the stubs server
        return server;
    }

    private static List<Integer> sizes(ChannelActivity channels) {
        List<Integer> out = new ArrayList<>();
        for (Fragment page : channels.getSupportFragmentManager().getFragments()) {
            // -1 marks any fragment that is not a news page, so the list keeps the fragment
            // manager's order.
            out.add(page instanceof NewsFragment ? NewsFragment.getItems((NewsFragment) page).size() : -1);
        }
        return out;
    }

    @Test
    public void newsChangesOnTheUiThreadAndTheTabsComeBackWhenTheScreenIsRecreated() throws Exception {
        MainActivity main = openHome();
        waitUntil(() -> MainActivity.channels.size() == 3);
        String port = System.getProperty("http.proxyPort");
        CountDownLatch open = new CountDownLatch(1);
        HttpServer server = held(open, "{data:[{title:'t',origin:'o',shareLink:'http://news.stub/',layouts:[]}]}");
        ChannelActivity channels;
        try {
            channels = openChannels(main);
            // Taken while the held request is still waiting.
            List<Integer> shown = sizes(channels);
            open.countDown();
            // Polls for up to 5 s (250 × 20 ms) until the reply has queued work on the main
            // looper, where it waits until the test lets the looper run.
            for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
                Thread.sleep(20); // until a reply's thread has posted to the UI thread, which has not run yet
            }
            // At this point the lists must be unchanged, because the reply may only change them
            // from the UI thread; news then lets the looper run and finds the single item shown.
            assertEquals(shown, sizes(channels));
            news(channels, 0, 1);
        } finally {
            System.setProperty("http.proxyPort", port);
            server.stop(0);
        }
        // Recreated after the real port is back, so the new screen's first tab must fill with
        // three rows again.
        ChannelActivity again = (ChannelActivity) controller(channels).recreate().get();
        Fragment first = again.getSupportFragmentManager().getFragments().get(0);
        waitUntil(() -> first.getView() != null && ((RecyclerView) first.getView()).getChildCount() == 3);
    }

    @Test
    public void newsFailureAfterTheScreenClosedIsDropped() throws Exception {
        MainActivity main = openHome();
        waitUntil(() -> MainActivity.channels.size() == 3);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions on any thread, such as the reply's, are collected instead of ending
        // the run; the old handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        String port = System.getProperty("http.proxyPort");
        CountDownLatch open = new CountDownLatch(1);
        HttpServer server = held(open, null);
        try {
            // The channel screen is destroyed while its request is held, and only then is the
            // request released, to fail without a reply.
            controller(openChannels(main)).pause().stop().destroy();
            open.countDown();
            // Gives the failure time to arrive before the crash list is checked.
            Thread.sleep(500);
        } finally {
            System.setProperty("http.proxyPort", port);
            Thread.setDefaultUncaughtExceptionHandler(old);
            server.stop(0);
        }
        assertEquals(List.of(), crashes);
    }

    @Test
    public void threeImageRowOnlyWhenTheSecondOfMoreThanTwoLayoutsHasThreeImages() {
        // Each item is a list of layouts, each layout holding an image list: the first item has
        // two layouts; the second has three, with two images in the middle one; the third has
        // three, with three images in the middle one; the last has none.
        List<NewsResponse.databean> items = new Gson().fromJson("[{layouts:[{images:[{}]},{images:[{},{},{}]}]},"
                        + "{layouts:[{images:[]},{images:[{},{}]},{images:[]}]},"
                        + "{layouts:[{images:[]},{images:[{},{},{}]},{images:[]}]},{layouts:[]}]",
                new TypeToken<List<NewsResponse.databean>>() {}.getType());
        NewsAdapter adapter = new NewsAdapter(RuntimeEnvironment.getApplication(), items);
        // Only the third item gets view type 0, the three-image row. The first has just two
        // layouts, the second's middle layout holds two images, and the last has no layouts at
        // all.
        assertEquals(List.of(1, 1, 0, 1), List.of(adapter.getItemViewType(0), adapter.getItemViewType(1),
                adapter.getItemViewType(2), adapter.getItemViewType(3)));
    }
}
