package com.qualetra.sdk.pushmessageplugin;

import com.google.gson.Gson;

import java.util.Map;

/**
 * The data of a clicked push message; toString gives it as a JSON object.
 */
public class PushMessageData {

    private final Map<String, String> data;

    public PushMessageData(Map<String, String> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return new Gson().toJson(data);
    }
}
