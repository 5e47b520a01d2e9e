/*
 * Fetches one image url on a background thread and writes it into FileDownloadTask's download
 * folder. The name comes from the url and the response headers. onPostExecute shows a toast with
 * the saved path, or a failure toast when doInBackground returned null.
 */
package app.search.core.task;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.URLUtil;

import com.welberex.directsearch.utils.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Saves a web page image into the download folder and shows the result in a toast.
 */
public class ImageSaveTask extends AsyncTask<String, Void, File> {
    private final Context context;

    public ImageSaveTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected File doInBackground(String... urls) {
        String url = urls[0];
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = conn.getInputStream();
            // The name is guessed from Content-Disposition first, then the url, with the content
            // type used to pick an extension.
            String fileName = URLUtil.guessFileName(url, conn.getHeaderField("Content-Disposition"), conn.getContentType());
            File file = new File(FileDownloadTask.downloadDir(), fileName);
            // FileOutputStream truncates an existing file, so a second image with the same guessed
            // name overwrites the first.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            // A null result is the only failure signal that onPostExecute sees.
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(File file) {
        if (file != null) {
            CommonUtil.showToast(context, "图片已保存至" + file.getAbsolutePath());
        } else {
            CommonUtil.showToast(context, "图片保存失败");
        }
    }
}
