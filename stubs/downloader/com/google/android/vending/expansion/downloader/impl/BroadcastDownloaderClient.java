// Stand-in: the downloader library's client side, which hears the download service's state
// broadcasts while registered.
package com.google.android.vending.expansion.downloader.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

public abstract class BroadcastDownloaderClient extends BroadcastReceiver {

    public void register(Context context) {
        context.registerReceiver(this, new IntentFilter(DownloaderService.ACTION_STATE_CHANGED));
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only state broadcasts are heard, so onDownloadProgress never runs, unlike the library's
        // client.
        onDownloadStateChanged(intent.getIntExtra(DownloaderService.EXTRA_STATE, 0));
    }

    public abstract void onDownloadStateChanged(int newState);

    public abstract void onDownloadProgress(DownloadProgressInfo progress);
}
