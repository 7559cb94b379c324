package com.qualetra.sdk.pushmessageplugin;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Management of preferences and their underlying shared preferences.
 */
public class PushMessagePreferences {
    private static final String PUSH_MESSAGE_PREFERENCES_KEY = "PushMessagePreferences";
    private final Application application;

    public PushMessagePreferences(Application application) {
        this.application = application;
    }

    /**
     * Only String values are stored. Keys from an earlier message that this one lacks remain until
     * consumeMessage clears them.
     */
    public void saveMessage(Bundle data) {
        SharedPreferences preferences = application.getSharedPreferences(PUSH_MESSAGE_PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        for (String key : data.keySet()) {
            String value = data.getString(key);
            if (value != null) {
                // Normalize data to string
                editor.putString(key, value);
            }
        }

        // apply writes to disk asynchronously, but the values are visible to readers in this
        // process immediately.
        editor.apply();
    }

    /**
     * This method will return the data from the shared preferences and clear all message data after that.
     */
    public PushMessageData consumeMessage() {
        SharedPreferences preferences = application.getSharedPreferences(PUSH_MESSAGE_PREFERENCES_KEY, Context.MODE_PRIVATE);
        // The map can contain keys left by more than one saveMessage call.
        Map<String, ?> all = preferences.getAll();

        // Normalize null values to nulls instead of the string "null"
        Map<String, String> stringMap = new HashMap<>();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            // Values are converted with toString; a null value stays null.
            stringMap.put(entry.getKey(), entry.getValue() != null ? entry.getValue().toString() : null);
        }

        // Clearing happens after copying, so the returned data is unaffected.
        clearMessage();

        return new PushMessageData(stringMap);
    }

    private void clearMessage() {
        SharedPreferences preferences = application.getSharedPreferences(PUSH_MESSAGE_PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }
}
