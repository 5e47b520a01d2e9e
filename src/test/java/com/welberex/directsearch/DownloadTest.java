/*
 * Robolectric tests that drive file downloads from start to finish against the test server: the
 * WebView's download listener, the storage permission request, the records screen's row clicks
 * (open, resume, pause, delete) and FileDownloadTask run directly. Before each test, storage()
 * marks external storage as mounted, loads the reference bytes and empties FileProvider's cached
 * roots. record() seeds a downloadTB row, rows() reads the table back, and records() clears
 * FirstDownload before opening the list. The tests share TaskRegistry.tasks and the server's chunk
 * delay, and each test sets the delay back to 0 before waiting for the end.
 */
package com.welberex.directsearch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.View;
import android.webkit.DownloadListener;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.data.RecordDatabase;
import app.data.TaskRegistry;
import app.search.core.task.FileDownloadTask;

import com.welberex.directsearch.module.FileDownload;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Page downloads, the records screen (pause, resume, delete, open) and the download task. */
public class DownloadTest extends BrowserTestBase {
    /**
     * The server path of the fixture whose bytes are loaded into sample.
     */
    private static final String URL = "http://files.stub/files/sample.txt";
    /**
     * The expected file content, read again before each test; its length is the size given to
     * onDownloadStart and record().
     */
    private byte[] sample;
    /**
     * The download folder the app writes into; the open intent's path and the dir.list() check
     * both depend on this exact folder.
     */
    private File dir;

    @Before
    public void storage() throws Exception {
        // The storage state is set first, so every later storage call in the test sees a mounted
        // card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        sample = Files.readAllBytes(Paths.get("stubs/data/files/sample.txt"));
        // mkdirs returns false when the folder already exists, and that result is ignored.
        dir = new File(Environment.getExternalStorageDirectory(), "directsearch");
        dir.mkdirs();
        // the provider keeps the roots it read first, from an earlier test's storage folder
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static, hence setAccessible and get(null); clearing the map makes
        // the next content URI be built from this test's folder.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void pageDownloadAsksPermissionThenSavesAndOpensFromRecords() throws Exception {
        MainActivity main = startMain();
        DownloadListener listener = shadowOf(web(0)).getDownloadListener();
        // No content disposition is passed, and the saved name asserted below is still sample.txt.
        listener.onDownloadStart(URL, "agent", null, "text/plain", sample.length);
        assertTrue(toastShown("为保证下载功能的正常使用，请对文件读写权限进行授权"));
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Both results are 0, which is PackageManager.PERMISSION_GRANTED, one for each requested
        // permission.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        // A granted permission does not replay the download that triggered the request.
        assertTrue(TaskRegistry.tasks.isEmpty());

        listener.onDownloadStart(URL, "agent", null, "text/plain", sample.length);
        View toast = main.findViewById(R.id.clickable_toast);
        // The download runs off the test thread, so the toast is polled until it becomes visible.
        waitUntil(() -> toast.getVisibility() == View.VISIBLE);
        assertEquals("sample.txt", texts(toast).get(0));
        // The bytes on disk must match the fixture exactly, so the whole body was written from
        // offset 0.
        assertArrayEquals(sample, Files.readAllBytes(new File(dir, "sample.txt").toPath()));
        toast.performClick();
        DownloadRecordActivity records = follow(main, DownloadRecordActivity.class);
        ListView list = records.findViewById(R.id.download_record_list);
        assertEquals(1, list.getCount());
        assertTrue(texts(list.getChildAt(0)).contains("sample.txt"));

        // A tap on a finished row opens the file rather than resuming it.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = shadowOf(records).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/plain", open.getType());
        // The content URI uses the provider authority and the directsearch path, and it resolves
        // only because storage() cleared the cached roots.
        assertEquals("content://com.welberex.directsearch.fileprovider/directsearch/sample.txt", open.getDataString());
    }

    @Test
    public void pausedDownloadKeepsItsOffsetAndResumesToTheWholeFile() throws Exception {
        // The row claims 1000 of sample.length bytes, and the file really holds those first 1000
        // bytes, so resuming has to continue from byte 1000.
        File file = record("sample.txt", sample.length, 1000, 1);
        Files.write(file.toPath(), Arrays.copyOf(sample, 1000));
        ListView list = records();
        // Two seconds between chunks leaves time to pause after the first chunk past the offset
        // arrives.
        server.setChunkDelayMillis(2000);
        list.performItemClick(list.getChildAt(0), 0, 0); // resume
        FileDownloadTask task = TaskRegistry.tasks.get(0);
        // More than 1000 shows that the task started at the offset and received at least one
        // chunk.
        waitUntil(() -> task.getDownloadedBytes() > 1000);
        list.performItemClick(list.getChildAt(0), 0, 0); // pause
        assertTrue(texts(list.getChildAt(0)).contains("暂停"));
        // Pausing lets the task run to FINISHED, and the saved progress is read only afterwards,
        // once the row is final.
        waitUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        int offset = rows("").get(0).getSavedProgress();
        assertTrue(offset > 1000 && offset < sample.length);
        // The saved offset and the file length must agree, or the next resume would ask from the
        // wrong byte.
        assertEquals(offset, file.length());

        server.setChunkDelayMillis(0);
        list.performItemClick(list.getChildAt(0), 0, 0); // resume
        // The end is signalled by the registry emptying and the row's progress bar going GONE; the
        // row can be rebuilt in between, so the null check comes first.
        waitUntil(() -> TaskRegistry.tasks.isEmpty() && list.getChildAt(0) != null
                && list.getChildAt(0).findViewById(R.id.download_progress).getVisibility() == View.GONE);
        assertArrayEquals(sample, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void resumeAsksForTheRestAndAFailedOneKeepsItsOffset() throws Exception {
        File file = new File(dir, "sample.txt");
        // The first 5000 bytes are zeros, unlike the fixture, so the result shows which range was
        // fetched again.
        Files.write(file.toPath(), new byte[5000]);
        new FileDownloadTask(RuntimeEnvironment.getApplication(), null, file, 0, 5000)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URL);
        new FileDownloadTask(RuntimeEnvironment.getApplication(), null, new File(dir, "gone.txt"), 0, 300)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "http://files.stub/files/gone.txt");
        // Both tasks run at the same time on the thread pool, so the test waits for both the
        // failure toast and both rows.
        waitUntil(() -> toastShown("下载失败：gone.txt") && rows("").size() == 2);

        byte[] expected = sample.clone();
        // Expected content: zeros for bytes 0 to 4999 and fixture bytes from 5000 on; this needs
        // sample.length to be at least 5000, or fill throws.
        Arrays.fill(expected, 0, 5000, (byte) 0);
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
        // Sorted by downloadProgress, the failed row with 300 comes before the complete one.
        List<FileDownload> rows = rows("order by downloadProgress");
        assertEquals(300, rows.get(0).getSavedProgress());
        assertTrue(rows.get(1).isComplete());
    }

    @Test
    public void recordsListEachFileOnceNewestFirstAndDeleteTheSelected() throws Exception {
        record("old.txt", 10, 10, 1).createNewFile();
        record("part.txt", 10, 4, 2).createNewFile();
        new File(dir, "local.txt").createNewFile();
        ListView list = records();
        // local.txt has no row and is still listed, and it comes first.
        assertEquals(3, list.getCount());
        assertEquals("local.txt", ((FileDownload) list.getItemAtPosition(0)).getFileName());
        assertEquals("part.txt", ((FileDownload) list.getItemAtPosition(1)).getFileName());

        list.getRootView().findViewById(R.id.btn_delete).performClick();
        // The checkboxes appear only after the delete mode's layout has run.
        waitUntil(() -> list.getChildAt(0).findViewById(R.id.download_record_delete_checkbox).isShown());
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Positions 0 and 1 are local.txt and part.txt, so only old.txt is left unselected.
        list.performItemClick(list.getChildAt(1), 1, 1);
        list.getRootView().findViewById(R.id.btn_delete).performClick();
        assertTrue(toastShown("文件已删除"));
        assertEquals(1, list.getCount());
        // local.txt had no row, yet its file is removed as well.
        assertEquals(Arrays.asList("old.txt"), Arrays.asList(dir.list()));
        assertEquals("old.txt", rows("").get(0).getFileName());
        assertEquals(1, rows("").size());
    }

    @Test
    public void speedIsWhatCameInTheLastSecondAndADismissedRequestAsksAgain() throws Exception {
        File file = record("sample.txt", sample.length, 1000, 1);
        Files.write(file.toPath(), Arrays.copyOf(sample, 1000));
        ListView list = records();
        server.setChunkDelayMillis(3000);
        list.performItemClick(list.getChildAt(0), 0, 0); // resume
        TextView speed = list.getChildAt(0).findViewById(R.id.download_speed);
        // The expected text is built with Formatter, so the check follows the locale's size
        // format.
        waitUntil(() -> speed.getText().toString().equals(Formatter.formatFileSize(list.getContext(), 8192) + "/s"));
        waitUntil(() -> speed.getText().toString().equals(Formatter.formatFileSize(list.getContext(), 0) + "/s"));
        server.setChunkDelayMillis(0);
        waitUntil(() -> TaskRegistry.tasks.isEmpty());

        // FirstDownload is set to true, and a permission result with empty arrays (a dismissed
        // request) must leave it true so the next download asks again.
        prefs().edit().putBoolean("FirstDownload", true).commit();
        launch(DownloadRecordActivity.class).onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(prefs().getBoolean("FirstDownload", false));
    }

    /** A downloadTB row for a file of the download folder, from the given time. */
    private File record(String name, int size, int progress, long time) {
        File file = new File(dir, name);
        // The URL is built from the name under the test host, and the stored path is absolute;
        // time is what orders rows newest first.
        RecordDatabase.getInstance(RuntimeEnvironment.getApplication())
                .insertRecord("http://files.stub/files/" + name, file.getAbsolutePath(), name, size, progress, time);
        return file;
    }

    private static List<FileDownload> rows(String order) {
        // order is appended as it is after the table name; an empty string adds no ordering
        // clause.
        return RecordDatabase.getInstance(RuntimeEnvironment.getApplication()).query("select * from downloadTB " + order);
    }

    private ListView records() {
        // FirstDownload is committed as false before launch, so the records screen opens with the
        // flag already cleared.
        prefs().edit().putBoolean("FirstDownload", false).commit();
        return launch(DownloadRecordActivity.class).findViewById(R.id.download_record_list);
    }
}
