package com.qualetra.sdk.restclient;

/**
 * Outcome of an HttpPostAsyncTask: onResponse with the status and the parsed 2xx body (null
 * otherwise), or onFailure when the request could not be made.
 */
public interface HttpPostCallback<T> {
    void onResponse(int responseCode, T result);

    void onFailure(Throwable error);
}
