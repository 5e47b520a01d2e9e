/*
 * Runs MainActivity on the shadowed web view, loads pages through load and checks the url bar, the
 * progress bar, the history table, hiding of the toolbar, the long-press menus and hand-off to
 * other apps. Pages come from the stub server's files host, and the shadow fires the page
 * callbacks itself, so nothing is rendered. longPress sets a hit-test result, fires the view's
 * long-click listener, then finds a row of the popup menu by its text and clicks it.
 */
package com.welberex.directsearch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.FragmentRegistry;
import app.data.RecordDatabase;

import com.welberex.directsearch.module.WebLoad;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

/** Browsing in the current window, the long-press menus and links to other apps. */
public class BrowseTest extends BrowserTestBase {
    /**
     * Served by the stub server through the JVM's http proxy.
     */
    private static final String PAGE = "http://files.stub/files/article.html";
    private static final String LINK = "http://files.stub/files/sample.txt";

    @Test
    public void pageShowsInUrlBarFeedsProgressAndHistoryAndFollowsBackAndForward() {
        MainActivity main = startMain();
        load(PAGE, "Article");
        WebView web = web(0);
        TextView urlBar = main.findViewById(R.id.tv_url);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        // Loading a page hides the window's home layout.
        assertEquals(View.GONE, FragmentRegistry.webFragments.get(0).getHomeLayout().getVisibility());
        assertEquals(PAGE, urlBar.getText().toString());
        // The test pins the value the progress bar holds after the shadow's successful-load
        // callbacks.
        assertEquals(80, ((ProgressBar) main.findViewById(R.id.progress_bar)).getProgress());
        // One history row with the url and, as name, the title that PageShadow reported.
        List<Map<String, Object>> history = RecordDatabase.getInstance(main).getAllHistory();
        assertEquals(1, history.size());
        assertEquals(PAGE, history.get(0).get("url"));
        assertEquals("Article", history.get(0).get("name"));

        // a link on the page: the web view follows it itself
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, LINK));
        // The web view would navigate on its own, so the test loads LINK and pushes it to history
        // as the view would.
        web.loadUrl(LINK);
        shadowOf(web).pushEntryToHistory(LINK);
        // Polled, since the url bar updates from a callback.
        waitUntil(() -> LINK.equals(urlBar.getText().toString()));
        main.findViewById(R.id.web_back).performClick();
        // Back calls goBack once; the shadow fires no callbacks, so onPageStarted is called by
        // hand to show that the bar follows it back to PAGE.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).getWebViewClient().onPageStarted(web, PAGE, null);
        assertEquals(PAGE, urlBar.getText().toString());
        main.findViewById(R.id.web_next).performClick();
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
    }

    @Test
    public void scrollingThePageUpHidesTheProgressBar() {
        MainActivity main = startMain();
        load(PAGE, "Article");
        long t = android.os.SystemClock.uptimeMillis();
        android.view.MotionEvent down = android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 300, 0);
        FragmentRegistry.webFragments.get(0).getWebView().onDown(down); // the finger moves up by 40
        FragmentRegistry.webFragments.get(0).getWebView().onScroll(down,
                android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, 10, 260, 0), 0, 40);
        // web_layout scrolls by the toolbar's full measured height; bar > 0 guards against a 0 ==
        // 0 pass.
        int bar = main.findViewById(R.id.toolbar).getMeasuredHeight();
        assertTrue(bar > 0);
        assertEquals(bar, main.findViewById(R.id.web_layout).getScrollY());
    }

    @Test
    public void linkMenuOpensWindowsAndCopiesAndTelGoesToAnotherApp() {
        MainActivity main = startMain();
        load(PAGE, "Article");
        // A background open adds window 1 but keeps the pager on window 0.
        longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, LINK, "后台打开");
        assertEquals(2, FragmentRegistry.webFragments.size());
        assertEquals(0, MainActivity.mViewPager.getCurrentItem());
        assertEquals(LINK, shadowOf(web(1)).getLastLoadedUrl());
        // A new-window open adds a third window and moves the pager to index 1, which holds LINK
        // with its home layout hidden.
        longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, LINK, "新窗口打开");
        assertEquals(3, FragmentRegistry.webFragments.size());
        assertEquals(1, MainActivity.mViewPager.getCurrentItem());
        assertEquals(LINK, shadowOf(web(1)).getLastLoadedUrl());
        assertEquals(View.GONE, FragmentRegistry.webFragments.get(1).getHomeLayout().getVisibility());
        settle();
        // Webload goes to the current window, which is index 1 here.
        MainActivity.Webload(new WebLoad(PAGE));
        assertEquals(PAGE, shadowOf(web(1)).getLastLoadedUrl());
        longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, LINK, "复制链接");
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(LINK, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The package manager answers this intent with a fake dialer, so the client returns true
        // and starts ACTION_VIEW with the tel url instead of loading it.
        Intent dial = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:10086"));
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.example.dialer";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(dial, dialer);
        assertTrue(shadowOf(web(1)).getWebViewClient().shouldOverrideUrlLoading(web(1), "tel:10086"));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("tel:10086", started.getDataString());
    }

    @Test
    public void imageMenuAsksStoragePermissionThenSavesImage() throws Exception {
        MainActivity main = startMain();
        load(PAGE, "Article");
        // The first save only asks for storage permission; granting both with 0,
        // PERMISSION_GRANTED, clears FirstDownload.
        longPress(WebView.HitTestResult.IMAGE_TYPE, "http://img.stub/img/news.png", "保存图片");
        assertTrue(toastShown("为保证下载功能的正常使用，请对文件读写权限进行授权"));
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        assertFalse(prefs().getBoolean("FirstDownload", true));

        // The second press downloads from img.stub into directsearch/news.png under external
        // storage; its toast is polled and the bytes are compared with the stub's file.
        longPress(WebView.HitTestResult.IMAGE_TYPE, "http://img.stub/img/news.png", "保存图片");
        File saved = new File(Environment.getExternalStorageDirectory(), "directsearch/news.png");
        waitUntil(() -> toastShown("图片已保存至" + saved.getAbsolutePath()));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/files/news.png")), Files.readAllBytes(saved.toPath()));
    }

    /** Long-presses the current window's web view on a link or image and taps a row of the popup menu. */
    private void longPress(int type, String url, String row) {
        // The pager's current item picks the window, so menus follow window switches.
        WebView web = web(MainActivity.mViewPager.getCurrentItem());
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(type, url));
        // The listener must consume the long click by returning true.
        assertTrue(shadowOf(web).getOnLongClickListener().onLongClick(web));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView rows = popup.getContentView().findViewById(R.id.popup_menu_list);
        // Menu rows bind through the looper, so wait for the text; its index among all TextViews
        // is used as the row index, so each row carries one TextView.
        waitUntil(() -> texts(rows).contains(row));
        rows.getChildAt(texts(rows).indexOf(row)).performClick();
        // Drains the looper once so the click's work runs before the caller checks.
        waitUntil(() -> true);
    }
}
