package com.qualetra.sdk;

import android.app.Application;

import com.qualetra.sdk.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the SDK configuration from the app's asset flaresdk.json.
 */
public class FlareSDKConfigReader {

    private static final String LOG_TAG = "FlareSDKConfigReader";
    private static final String CONFIG_FILE = "flaresdk.json";

    /**
     * @return the configuration text, or null when the asset cannot be read
     */
    public static String readConfig(Application application) {
        try (InputStream in = application.getAssets().open(CONFIG_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Logger.warn(LOG_TAG, "Couldn't read " + CONFIG_FILE, e);
            return null;
        }
    }

    /**
     * Without a readable file the configuration is empty.
     */
    public static FlareSDKConfig getFlareSDKConfig(Application application, boolean isStagingEnvironment) {
        return new FlareSDKConfig(application, readConfig(application), isStagingEnvironment);
    }
}
