/*
 * Singleton downloader that starts a new named thread for each downloadFile call. The file is
 * saved under the URL's last path segment in the app's files directory, and results go to the
 * listener. download streams the body in 8 KB reads and reports the percent as it grows. It
 * rejects non-200 replies and bodies shorter than the announced length. Every listener callback
 * runs on that worker thread, so UI work must be posted elsewhere.
 */
package com.lanvofen.commcenter.utils.downloadutil;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在工作线程里把文件下载到应用的 files 目录，通过监听回调进度、成功或失败。
 */
public class DownladManager {

    private static final String TAG = "DownladManager";
    private static DownladManager instance;
    private Context mContext;

    public interface FileCacheManagerDownLoadListener {
        void onDonwLoading(int progress);
        void onDownLoadSucceed(String path);
        void onDownLoadFailure();
    }

    private DownladManager(Context context) {
        // Keeping the application context means the singleton does not hold an Activity alive.
        this.mContext = context.getApplicationContext();
    }

    public static synchronized DownladManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownladManager(context);
        }
        return instance;
    }

    public void downloadFile(final String url, final FileCacheManagerDownLoadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String name = Uri.parse(url).getLastPathSegment();
                    // A URL with no path segment falls back to update.apk; an existing file with
                    // that name is overwritten.
                    File file = new File(mContext.getFilesDir(), name == null ? "update.apk" : name);
                    download(url, file, listener);
                    listener.onDownLoadSucceed(file.getAbsolutePath());
                } catch (Exception e) {
                    Log.e(TAG, "下载失败: " + url, e);
                    listener.onDownLoadFailure();
                }
            }
        }, TAG).start();
    }

    private void download(String url, File file, FileCacheManagerDownLoadListener listener) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            long length = conn.getContentLengthLong();
            long done = 0;
            int last = -1;
            byte[] buf = new byte[8192];
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                    done += n;
                    // Example: 1000 bytes read as 300, 300 and 400 reports 30, 60 and 100. An
                    // unknown length gives -1, which never exceeds last, so no progress is
                    // reported.
                    int percent = length > 0 ? (int) (done * 100 / length) : -1;
                    if (percent > last) {
                        last = percent;
                        listener.onDonwLoading(percent);
                    }
                }
            }
            // A length of -1 means the server sent none, so only a known length is checked.
            if (length >= 0 && done != length) {
                throw new IOException("文件不完整: " + done + "/" + length);
            }
        } finally {
            conn.disconnect();
        }
    }
}
