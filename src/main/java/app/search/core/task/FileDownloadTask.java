/*
 * Runs one HTTP download on an AsyncTask. doInBackground writes bytes into the target file and
 * publishes the running byte count. onPostExecute or onCancelled then records the result in
 * RecordDatabase and removes the task from TaskRegistry. A task started from a web page begins at
 * byte zero and registers itself. A task rebuilt from a download record starts at its saved
 * offset; its caller registers it. Pausing means calling setPaused(true) before cancelling, so
 * onCancelled knows to save the offset.
 */
package app.search.core.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.data.RecordDatabase;
import app.data.TaskRegistry;

import com.google.android.material.snackbar.Snackbar;
import com.welberex.directsearch.module.ClickToast;
import com.welberex.directsearch.utils.CommonUtil;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one url into the download folder, tagged by the file's absolute path. A resumed
 * task continues from the saved byte offset with a Range request. A running download has no
 * downloadTB row (the records screen finds it in the folder and in TaskRegistry); the row is
 * written when it is paused or fails part way (saved offset) and when it is done (offset = size).
 */
public class FileDownloadTask extends AsyncTask<String, Integer, Boolean> {
    private final Context context;
    private final View rootView;
    private final String title;
    private final File file;
    private final boolean fromWebPage;
    private final long startTime = System.currentTimeMillis();
    /**
     * Set from the execute argument at the start of doInBackground, so it is null if the task
     * never ran. onPostExecute and onCancelled check for that.
     */
    private volatile String url;
    /**
     * Zero until the response tells the length, unless it was restored from a record. The fields
     * are volatile because the background thread writes them while the UI thread reads them
     * through the getters.
     */
    private volatile int totalSize;
    private volatile int downloadedBytes; // 已写入文件的字节数
    private volatile int progress;        // 最近一次发布的进度
    private volatile boolean paused;

    // 网页开始的下载
    public FileDownloadTask(Context context, View rootView, String fileName) {
        // The file goes into the shared download folder under the given name. The offset starts at
        // zero.
        this.context = context.getApplicationContext();
        this.rootView = rootView;
        this.title = fileName;
        this.file = new File(downloadDir(), fileName);
        this.fromWebPage = true;
    }

    // 下载记录中恢复的下载，从已保存的进度继续
    public FileDownloadTask(Context context, String title, File file, int totalSize, int savedProgress) {
        // Both the byte offset and the shown progress start from the saved offset, so the Range
        // request resumes there.
        this.context = context.getApplicationContext();
        this.rootView = null;
        this.title = title != null ? title : file.getName();
        this.file = file;
        this.fromWebPage = false;
        this.totalSize = totalSize;
        this.downloadedBytes = savedProgress;
        this.progress = savedProgress;
    }

    static File downloadDir() {
        // The folder sits at the root of external storage and is created on first use.
        // ImageSaveTask saves into it as well.
        File dir = new File(Environment.getExternalStorageDirectory(), "directsearch");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public String getTag() {
        // The absolute path identifies the task, and it is also the downloadPath stored in the
        // record.
        return file.getAbsolutePath();
    }

    public String getUrl() {
        return url;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getProgress() {
        return progress;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public int getDownloadedBytes() {
        return downloadedBytes;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    protected void onPreExecute() {
        // 记录页恢复的任务由记录页自己登记
        if (fromWebPage) {
            TaskRegistry.tasks.add(this);
        }
        if (rootView != null) {
            Snackbar.make(rootView, "开始下载：" + title, Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection conn = null;
        RandomAccessFile out = null;
        try {
            // With 1000 bytes saved, the request asks for "bytes=1000-" and the server should
            // answer 206 with the rest.
            int offset = downloadedBytes;
            // 不指定代理，系统的http代理设置生效
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (offset > 0) {
                conn.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = conn.getResponseCode();
            // Any status other than 200 or 206 fails without touching the file.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                return false;
            }
            // A 200 means the server ignored the Range header and sends the whole file, so writing
            // restarts at zero.
            if (code == HttpURLConnection.HTTP_OK) { // 服务器返回整个文件
                offset = 0;
            }
            int length = conn.getContentLength();
            if (length >= 0) {
                // Content-Length of a 206 covers only the rest. For example, offset 1000 plus 4000
                // remaining gives totalSize 5000. A length of -1 leaves totalSize unchanged until
                // the end.
                totalSize = offset + length;
            }
            if (isCancelled()) {
                return false;
            }
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            out = new RandomAccessFile(file, "rw");
            // Truncating at the offset drops bytes past the resume point, or the whole old file
            // after a 200, so no stale tail stays behind.
            out.setLength(offset); // 丢弃断点之后的内容
            out.seek(offset);
            downloadedBytes = offset;
            publishProgress(offset);

            InputStream in = conn.getInputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Cancellation is checked once per buffer of up to 8192 bytes, so a pause stops after
            // the current read. The bytes already written count toward the saved offset.
            while (!isCancelled() && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                downloadedBytes += n;
                publishProgress(downloadedBytes);
            }
            if (isCancelled()) {
                return false;
            }
            // With no declared length, the bytes received become the size, so such a download
            // counts as complete.
            if (length < 0) {
                totalSize = downloadedBytes;
            }
            // A connection that ends early leaves fewer bytes than totalSize, which counts as
            // failure and saves the offset.
            return downloadedBytes == totalSize;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Runs on the main thread. getProgress lags downloadedBytes by the updates not yet
        // delivered.
        progress = values[0];
    }

    @Override
    protected void onPostExecute(Boolean done) {
        // Not called after cancel, since AsyncTask then calls onCancelled instead.
        TaskRegistry.tasks.remove(this);
        RecordDatabase db = RecordDatabase.getInstance(context);
        if (done) {
            // The record is saved with progress equal to size, which is how a stored record marks
            // a finished download.
            progress = totalSize;
            db.insertRecord(url, getTag(), title, totalSize, totalSize, startTime);
            Intent intent = new Intent("download_progress_refresh");
            intent.putExtra("finish_download", true);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            EventBus.getDefault().post(new ClickToast(title));
        } else {
            // A failure after some bytes were written keeps the record with the offset, so the
            // download can continue from the records screen. A failure before any byte leaves no
            // record.
            if (url != null && downloadedBytes > 0) { // 保存断点，可在下载记录中继续
                db.insertRecord(url, getTag(), title, totalSize, downloadedBytes, startTime);
            }
            CommonUtil.showToast(context, "下载失败：" + title);
        }
    }

    @Override
    protected void onCancelled(Boolean result) {
        // When the task is deleted rather than paused, paused is false and nothing is written
        // here.
        TaskRegistry.tasks.remove(this);
        // 暂停时保存断点；删除时记录和文件已由记录页删除
        if (paused && url != null) {
            RecordDatabase.getInstance(context).insertRecord(url, getTag(), title, totalSize, downloadedBytes, startTime);
        }
    }
}
