/*
 * Supplies the device id used for push messages, taken from the Google Play Services instance id.
 * When a token refresh fires, the service reads the new id and hands it to the SDK's push message
 * plugin. determineDeviceId looks the id up on a background thread, falls back to the Android ID
 * if the lookup throws, and passes the result to a callback.
 */
package com.qualetra.sdk.pushmessageplugin;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import com.qualetra.sdk.FlareSDKApplication;
import com.qualetra.sdk.util.Logger;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

public class DeviceIdService extends InstanceIDListenerService {
    private static final String LOG_TAG = "PushMessagePlugin";

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        String gcmId = InstanceID.getInstance(this).getId();
        // Reached through the static sdk instance, so that must be set when the refresh arrives.
        FlareSDKApplication.sdk.getPushMessagePlugin().setDeviceId(gcmId);
    }

    public static void determineDeviceId(final Context context, final DeviceIdCallback callback) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                String deviceId;
                try {
                    // A blocking lookup, which is why determineDeviceId runs it inside an
                    // AsyncTask.
                    deviceId = InstanceID.getInstance(context).getId();

                    Logger.warn(LOG_TAG, "instanceId: " + deviceId);
                } catch (Exception e) {
                    Logger.warn(LOG_TAG, "cannot use advertisingId as deviceId, using fallback", e);
                    deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                    Logger.warn(LOG_TAG, "deviceId " + deviceId);
                }
                // Called on the AsyncTask's worker thread, not the main thread; the task itself
                // returns null.
                callback.setDeviceId(deviceId);

                return null;
            }
        }.execute();
    }

    abstract static class DeviceIdCallback {
        public abstract void setDeviceId(String deviceId);
    };
}
