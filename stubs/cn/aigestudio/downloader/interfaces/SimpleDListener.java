// Stand-in for the downloader's listener: override the callbacks you need; all are called on the
// download's worker thread.
package cn.aigestudio.downloader.interfaces;

import java.io.File;

public class SimpleDListener {
    /** The response arrived: file name, final URL after redirects, content length (-1 if unknown). */
    public void onStart(String fileName, String realUrl, int fileLength) {
    }

    /** Bytes written so far. */
    public void onProgress(int progress) {
    }

    public void onFinish(File file) {
    }

    /** status is the HTTP status of a non-2xx response, or -1 for an I/O failure. */
    public void onError(int status, String error) {
    }
}
