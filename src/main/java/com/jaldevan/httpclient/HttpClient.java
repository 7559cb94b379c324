/*
 * Runs each HTTP request on its own new thread, following up to five redirects and buffering the
 * whole response body. It reports the status, content type and bytes through HttpClientNative,
 * which queues the report with INativeCallback before the native side receives it. The opaque
 * userData goes back unchanged with each result so the caller can match it to its request.
 * Malformed URLs and I/O errors are logged and reported through fail instead.
 */
package com.jaldevan.httpclient;

import android.util.Log;

import com.selrarix.base.INativeCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpClient {
    private HttpClientNative m_native;
    final private static int MaxRedirectTries = 5;

    public HttpClient(INativeCallback nativeCallbacks) {
        m_native = new HttpClientNative(nativeCallbacks);
    }

    void handleRequest(final String url, final String contentType, final byte[] payload, final long userData, final int timeoutMs) {
        // Nothing waits for this thread, so the caller learns the result only through setResponse,
        // from whichever path finishes.
        new Thread(new Runnable() {
            public void run() {
                HttpURLConnection con = null;

                try {
                    try {
                        String processedUrl = url;
                        for(int i = 0; i < MaxRedirectTries; ++i) {
                            URL url = new URL(processedUrl);
                            con = (HttpURLConnection) url.openConnection();
                            con.setConnectTimeout(timeoutMs);

                            // The payload is written again on every pass, so each redirect target
                            // receives the same body and content type.
                            if (payload != null) {
                                if(contentType != null)
                                    con.setRequestProperty("Content-Type", contentType);
                                con.setDoOutput(true);
                                con.getOutputStream().write(payload);
                            }

                            switch(con.getResponseCode()) {
                                case HttpURLConnection.HTTP_MOVED_TEMP:
                                case HttpURLConnection.HTTP_MOVED_PERM:
                                case HttpURLConnection.HTTP_SEE_OTHER:

                                    String locationHeader = con.getHeaderField("Location");
                                    // A relative location is resolved against the URL that answered.
                                    processedUrl = new URL(url, locationHeader).toString();
                                    con.disconnect();
                                    break;
                                default:
                                    // Any non-redirect status ends the loop by pushing i past the
                                    // limit, which leaves con open for reading below.
                                    i = MaxRedirectTries + 1;
                                    break;
                            }
                        }

                        ByteArrayOutputStream data = new ByteArrayOutputStream();
                        try {
                            InputStream in = con.getInputStream();
                            int bytesRead;
                            byte[] buffer = new byte[4096];
                            // read returns -1 at end of stream, so the loop copies 4096-byte
                            // chunks until the body is exhausted.
                            while ((bytesRead = in.read(buffer)) > 0) {
                                data.write(buffer, 0, bytesRead);
                            }
                        } catch (IOException e) {
                            // getInputStream throws for error statuses, so this path still reports
                            // the status code together with the bytes read before the failure.
                            log("Url connection (" + processedUrl + ") failed");
                        }
                        m_native.setResponse(userData, con.getResponseCode(), con.getContentType(), data.toByteArray());
                    }
                    finally {
                        // This finally runs before the outer catch blocks, so the connection is
                        // released on success and on every exception.
                        if (con != null) {
                            con.disconnect();
                        }
                    }
                }
                catch (MalformedURLException e) {
                    fail(userData, "malformed url: " + e);
                }
                catch (IOException e) {
                    fail(userData, "io exception: " + e);
                }
            }
        }).start();
    }

    void log(String msg) {
        Log.d("keen", "HttpClient: " + msg);
    }

    /**
     * Reports the fixed code 9999 with an empty content type and a single zero byte as the body.
     */
    void fail(long userData, String descr) {
        log(descr);
        m_native.setResponse(userData, 9999, "", new byte[] {0});
    }
}
