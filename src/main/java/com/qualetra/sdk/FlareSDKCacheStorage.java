package com.qualetra.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * A plugin's persistent cache: each value is kept as Gson JSON in shared preferences named after
 * the plugin.
 */
public class FlareSDKCacheStorage {

    private static final Gson GSON = new Gson();

    private final SharedPreferences preferences;

    public FlareSDKCacheStorage(Context context, String name) {
        preferences = context.getSharedPreferences("FlareSDKCache_" + name, Context.MODE_PRIVATE);
    }

    /**
     * @return the cached value, or null when the key is not cached
     */
    public <T> T getCacheObjectForKey(String key, Class<T> type) {
        return getCacheObjectForKey(key, (Type) type);
    }

    public <T> T getCacheObjectForKey(String key, Type type) {
        String json = preferences.getString(key, null);
        return json == null ? null : GSON.<T>fromJson(json, type);
    }

    public void setCacheObjectForKey(String key, Object value) {
        preferences.edit().putString(key, GSON.toJson(value)).apply();
    }
}
