/*
 * Sends one JSON POST on the AsyncTask background thread: postBody is serialized with Gson,
 * written to the first URL argument, and a 2xx response body is parsed into responseClass. The
 * outcome goes to the callback from that background thread, with onResponse for any HTTP status
 * and onFailure for any exception, which also makes the task return null. Before connecting, a
 * watchdog thread with its own Looper is started; if the task is still not FINISHED after
 * connectionTimeout ms it disconnects the shared urlConnection and cancels the task. The same
 * millisecond value is also the connect and read timeout.
 */
package com.qualetra.sdk.restclient;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.qualetra.sdk.util.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class HttpPostAsyncTask<K, T> extends AsyncTask<String, Void, T> {
    private static final String LOG_TAG = "HttpPostAsyncTask";

    /**
     * One Gson instance serves both body serialization and response parsing for every task.
     */
    private static final Gson GSON = new GsonBuilder().create();

    /**
     * Kept as a field so the watchdog thread can disconnect it.
     */
    private HttpURLConnection urlConnection;
    private K postBody = null;
    private HttpPostCallback<T> callback = null;
    /**
     * Milliseconds; the default 20000 means 20 s for connect, read and the overall watchdog alike.
     */
    private int connectionTimeout = 20000;
    private Class<T> responseClass;
    /**
     * Optional headers; when set they replace the default Content-Type header rather than adding
     * to it.
     */
    private HashMap<String, String> header;


    /**
     * Uses the default 20000 ms timeout and the default JSON Content-Type header.
     */
    public HttpPostAsyncTask(K postBody, HttpPostCallback<T> callback, Class<T> responseClass) {
        this.postBody = postBody;
        this.callback = callback;
        this.responseClass = responseClass;
    }

    public HttpPostAsyncTask(K postBody, HttpPostCallback<T> callback, Class<T> responseClass, int connectionTimeout) {
        this.postBody = postBody;
        this.callback = callback;
        this.responseClass = responseClass;
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * Custom headers with the default 20000 ms timeout.
     */
    public HttpPostAsyncTask(K postBody, HashMap<String, String> header, HttpPostCallback<T> callback, Class<T> responseClass) {
        this.header = header;
        this.postBody = postBody;
        this.callback = callback;
        this.responseClass = responseClass;
    }

    @Override
    protected T doInBackground(String... urls) {
        try {
            // Started first, so the watchdog measures from before the connection is opened,
            // covering connect, write and read together.
            createTimeoutTimer();
            URL url = new URL(urls[0]);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(connectionTimeout);
            urlConnection.setReadTimeout(connectionTimeout);

            createHeader(urlConnection);

            // A null body is rejected after the connection is opened; the IllegalArgumentException
            // reaches onFailure through the catch.
            if (postBody != null) {
                OutputStreamWriter out = new OutputStreamWriter(urlConnection.getOutputStream());
                out.write(GSON.toJson(postBody));
                out.close();
            } else {
                Logger.warn(LOG_TAG, "Cannot send empty post body");
                throw new IllegalArgumentException("You need to specify a POST body.");
            }

            int responseCode = urlConnection.getResponseCode();
            T result = null;

            // Only 2xx responses are parsed; for example a 404 reaches onResponse(404, null) and
            // is not treated as a failure.
            if (responseCode >= 200 && responseCode < 300) {
                try (BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream())) {
                    result = GSON.fromJson(convertInputStreamToString(in), responseClass);
                }
            } else {
                Logger.warn(LOG_TAG, String.format("Error while requesting %s", url));
            }

            callback.onResponse(responseCode, result);
            return result;

        } catch (Exception e) {
            Logger.warn(LOG_TAG, "ERROR! " + e);
            callback.onFailure(e);
            return null;
        }
    }

    private void createHeader(HttpURLConnection urlConnection) throws ProtocolException {
        // setDoOutput must be true before getOutputStream can write the body.
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);

        if (header == null) {
            urlConnection.setRequestProperty("Content-Type", "application/json");
        } else {
            for (Map.Entry<String, String> header : header.entrySet()) {
                urlConnection.setRequestProperty(header.getKey(), header.getValue());
            }
        }

        urlConnection.setRequestMethod("POST");
    }

    /**
     * Reads byte by byte until end of stream or until the task is cancelled, then decodes all
     * bytes at once as UTF-8 so multi-byte characters are never split.
     */
    private String convertInputStreamToString(BufferedInputStream stream) throws IOException {
        int temp;

        ByteArrayOutputStream byteArray = new ByteArrayOutputStream();

        temp = stream.read();

        while (temp != -1 && !isCancelled()) {
            byteArray.write((byte) temp);
            temp = stream.read();
        }

        return byteArray.toString("UTF-8");
    }

    /**
     * Each call starts one thread that prepares a Looper so the Handler has a queue for the
     * delayed Runnable; Looper.loop keeps the thread alive until the Runnable quits it.
     */
    private void createTimeoutTimer() {
        new Thread() {
            public void run() {
                Looper.prepare();

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (HttpPostAsyncTask.this != null && HttpPostAsyncTask.this.getStatus() != Status.FINISHED) {
                            if (urlConnection != null) {
                                urlConnection.disconnect();
                            }

                            HttpPostAsyncTask.this.cancel(true);

                            Logger.warn(LOG_TAG, String.format("AsyncTask timed out, Timeout: %s ms", connectionTimeout));
                        }
                        // Quitting the Looper ends Looper.loop below, so the watchdog thread exits
                        // whether or not it timed the task out.
                        handler.removeCallbacks(this);
                        Looper.myLooper().quit();
                    }
                }, connectionTimeout);

                Looper.loop();
            }
        }.start();
    }
}
