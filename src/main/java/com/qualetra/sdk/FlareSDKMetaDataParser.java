/*
 * Every accessor looks up the package's ApplicationInfo with GET_META_DATA again on each call and
 * reads one key from its meta-data Bundle. A missing Bundle counts as empty. The variants that
 * take a default return it when the lookup fails. The strict boolean form reports a missing key
 * with the same exception as a missing package.
 */
package com.qualetra.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the application's meta-data from the manifest.
 */
public class FlareSDKMetaDataParser {

    /**
     * A missing key throws NameNotFoundException.
     */
    public static boolean getBoolean(Context context, String key) throws PackageManager.NameNotFoundException {
        Bundle metaData = getMetaData(context);
        // Bundle.getBoolean returns false for an absent key, so the key is checked first to tell
        // absence apart from a stored false.
        if (!metaData.containsKey(key)) {
            throw new PackageManager.NameNotFoundException(key);
        }
        return metaData.getBoolean(key);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        try {
            return getBoolean(context, key);
        } catch (PackageManager.NameNotFoundException e) {
            return defaultValue;
        }
    }

    public static String getString(Context context, String key, String defaultValue) {
        try {
            return getMetaData(context).getString(key, defaultValue);
        } catch (PackageManager.NameNotFoundException e) {
            return defaultValue;
        }
    }

    public static int getInteger(Context context, String key, int defaultValue) {
        try {
            return getMetaData(context).getInt(key, defaultValue);
        } catch (PackageManager.NameNotFoundException e) {
            return defaultValue;
        }
    }

    private static Bundle getMetaData(Context context) throws PackageManager.NameNotFoundException {
        ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        // The Bundle is null when the manifest declares no meta-data; an empty Bundle sends every
        // lookup to its default.
        return info.metaData != null ? info.metaData : new Bundle();
    }
}
