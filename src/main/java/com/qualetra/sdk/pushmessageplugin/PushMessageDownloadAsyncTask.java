/*
 * Opens an HTTP connection to the given URL on a background thread, keeps the response stream, and
 * then runs the callback. The callback must be set before execute. It should call getDataAsBitmap
 * to decode the stream.
 */
package com.qualetra.sdk.pushmessageplugin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.qualetra.sdk.util.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asynchronously downloads the data from a specific URL and notifies the caller afterwards
 */
class PushMessageDownloadAsyncTask extends AsyncTask {
    private String urlString;
    private Runnable callback;
    /**
     * Remains null if opening the connection throws.
     */
    private InputStream input;

    public PushMessageDownloadAsyncTask(String urlString) {
        this.urlString = urlString;
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            input = connection.getInputStream();

        } catch (Exception e) {
            Logger.error("PushMessagePlugin", "Media download failed with " + e + ": " + e.getMessage());
            e.printStackTrace();
        }

        // The callback also runs after a failed download, with input still null; it is skipped
        // only if the task was cancelled.
        if(callback != null && !isCancelled()){
            // Runs on the AsyncTask's worker thread.
            callback.run();
        }
        return null;
    }

    public Bitmap getDataAsBitmap() {
        // Decoding reads the stream, so only the first call gets the data.
        return BitmapFactory.decodeStream(input);
    }
}
