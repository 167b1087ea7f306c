/*
 * Wraps a DownloadFile set up with a folder, an optional description and a public or private
 * destination, and adds an asynchronous download that first resolves the file name from the URL.
 * The name is looked up on a new thread, falls back to Unknown, and then goes with the URL through
 * the same synchronous download path. The listener is called on that worker thread.
 */
package com.altedor.tools;

import android.content.Context;

public class DownloadHandler {
    private Context cont;
    private DownloadFile downloader;
    private String relativePath;
    public DownloadHandler(Context context, String relativeFilePath) {
        this.cont = context;
        this.relativePath = relativeFilePath;
        this.downloader = new DownloadFile(context, relativeFilePath);
    }

    public DownloadHandler(Context context, String relativeFilePath, String description) {
        this.cont = context;
        this.relativePath = relativeFilePath;
        this.downloader = new DownloadFile(context, relativeFilePath);
        this.downloader.setDescription(description);
    }

    public DownloadHandler(Context context, String relativeFilePath, String description, boolean publicDownload) {
        this.cont = context;
        this.relativePath = relativeFilePath;
        this.downloader = new DownloadFile(context, relativeFilePath, publicDownload);
        this.downloader.setDescription(description);
    }

    private final class DownloadThread extends Thread {
        private String url;
        private OnGettingNameListener listener;

        private DownloadThread(String url, OnGettingNameListener listener) {
            this.url = url;
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                String fileName = RemoteFileTools.filenameOfUrl(url);
                fileName = fileName != null ? fileName : "Unknown";
                // A non-null name with id -1 means enqueueing failed, since DownloadFile returns
                // -1 instead of throwing. A null name with -1 means something in this block threw,
                // which includes the listener call itself.
                long downloadId = download(fileName, url);
                listener.onGetName(fileName, downloadId);
            } catch (Exception e) {
                listener.onGetName(null, -1);
            }
        }
    }

    public void download(String url, DownloadHandler.OnGettingNameListener listener) {
        new DownloadThread(url, listener).start();
    }

    public long download(String fileName, String url) {
        return downloader.download(fileName, url);
    }

    public interface OnGettingNameListener {
        void onGetName(String downloadedFileName, long downloadId);
    }
}
