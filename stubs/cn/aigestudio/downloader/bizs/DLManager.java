// Stand-in for the downloader's manager: dlStart runs an HTTP GET on a worker thread into
// dir/fileName and reports to a SimpleDListener; setMaxTask caps how many run at once.
package cn.aigestudio.downloader.bizs;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import cn.aigestudio.downloader.interfaces.SimpleDListener;

public class DLManager {
    private static final int MAX_REDIRECTS = 5;
    private static DLManager instance;

    private final ThreadPoolExecutor executor;

    private DLManager() {
        // One download at a time until setMaxTask says otherwise.
        executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        executor.allowCoreThreadTimeOut(true);
    }

    /** The context is not needed: downloads go to the paths the caller names. */
    public static synchronized DLManager getInstance(Context context) {
        if (instance == null) {
            instance = new DLManager();
        }
        return instance;
    }

    /** At most n downloads run at once; the others wait in order. */
    public synchronized void setMaxTask(int n) {
        if (n < 1) {
            n = 1;
        }
        if (n > executor.getMaximumPoolSize()) {
            executor.setMaximumPoolSize(n);
            executor.setCorePoolSize(n);
        } else {
            executor.setCorePoolSize(n);
            executor.setMaximumPoolSize(n);
        }
    }

    /**
     * headers: optional {name, value} pairs sent with the request (null for none).
     */
    public void dlStart(final String url, final String dir, final String fileName,
                        final List<String[]> headers, final SimpleDListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(url, dir, fileName, headers, listener);
            }
        });
    }

    private void download(String url, String dir, String fileName, List<String[]> headers,
                          SimpleDListener listener) {
        HttpURLConnection conn = null;
        File file = null;
        try {
            URL current = new URL(url);
            int status;
            for (int hops = 0; ; hops++) {
                conn = (HttpURLConnection) current.openConnection();
                // Redirects are followed here so that http -> https hops work too.
                conn.setInstanceFollowRedirects(false);
                if (headers != null) {
                    for (String[] h : headers) {
                        conn.setRequestProperty(h[0], h[1]);
                    }
                }
                status = conn.getResponseCode();
                String location = conn.getHeaderField("Location");
                if (status >= 300 && status < 400 && location != null && hops < MAX_REDIRECTS) {
                    conn.disconnect();
                    current = new URL(current, location);
                    continue;
                }
                break;
            }
            if (status < 200 || status >= 300) {
                listener.onError(status, "HTTP " + status + " " + conn.getResponseMessage());
                return;
            }
            File folder = new File(dir);
            if (!folder.isDirectory() && !folder.mkdirs()) {
                listener.onError(-1, "cannot create " + folder);
                return;
            }
            file = new File(folder, fileName);
            listener.onStart(fileName, current.toString(), conn.getContentLength());
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int total = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    total += n;
                    listener.onProgress(total);
                }
            } finally {
                out.close();
                in.close();
            }
            listener.onFinish(file);
        } catch (IOException e) {
            if (file != null) {
                file.delete();
            }
            listener.onError(-1, e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
