// Stand-in: the downloader library's download service. A download first needs the licence
// server to hand out the expansion file's address; this licence server stand-in always refuses,
// so every download ends in the unlicensed failed state.
package com.google.android.vending.expansion.downloader.impl;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import com.google.android.vending.expansion.downloader.IDownloaderClient;

public class DownloaderService extends Service {

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;

    static final String ACTION_STATE_CHANGED = "com.google.android.vending.expansion.downloader.STATE_CHANGED";
    static final String EXTRA_STATE = "state";
    private static final String EXTRA_PUBLIC_KEY = "publicKey";
    private static final String LOG_TAG = "DownloaderService";

    /**
     * Starts the service when no download has been completed for this version of the app, which
     * the licence check must then allow; it is never allowed here.
     */
    public static int startDownloadServiceIfRequired(Context context, String notificationChannelId, PendingIntent notificationClient,
                                                     byte[] salt, String publicKey) throws PackageManager.NameNotFoundException {
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        Log.i(LOG_TAG, "expansion files of version " + versionCode + " need the licence check");
        context.startService(new Intent(context, DownloaderService.class).putExtra(EXTRA_PUBLIC_KEY, publicKey));
        return LVL_CHECK_REQUIRED;
    }

    /** Asks the licence server for the file's address; the stand-in server refuses every key. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sendState(IDownloaderClient.STATE_FETCHING_URL);
        Log.w(LOG_TAG, "the licence server refused the key " + intent.getStringExtra(EXTRA_PUBLIC_KEY));
        sendState(IDownloaderClient.STATE_FAILED_UNLICENSED);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void sendState(int state) {
        sendBroadcast(new Intent(ACTION_STATE_CHANGED).setPackage(getPackageName()).putExtra(EXTRA_STATE, state));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
