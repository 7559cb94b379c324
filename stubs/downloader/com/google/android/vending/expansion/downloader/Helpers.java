// Stand-in: the APK expansion downloader library's helpers, with only the calls BootActivity makes.
// Expansion files live in the OBB folder of external storage, as the Play Store puts them there.
package com.google.android.vending.expansion.downloader;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;

public class Helpers {

    public static String getSaveFilePath(Context context) {
        return Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "obb"
                + File.separator + context.getPackageName();
    }

    /** For example main.42.com.example.game.obb. */
    public static String getExpansionAPKFileName(Context context, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + context.getPackageName() + ".obb";
    }

    /** @return 0 when the file is there to read, 1 when it is missing, 2 when it cannot be read */
    public static int getFileStatus(Context context, String fileName) {
        File file = new File(getSaveFilePath(context), fileName);
        if (!file.exists()) {
            return 1;
        }
        boolean readAllowed = context.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        return readAllowed && file.canRead() ? 0 : 2;
    }

    public static boolean canWriteOBBFile(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
            case IDownloaderClient.STATE_FETCHING_URL:
                return R.string.state_fetching_url;
            case IDownloaderClient.STATE_COMPLETED:
                return R.string.state_completed;
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                return R.string.state_failed_unlicensed;
            default:
                return R.string.state_unknown;
        }
    }
}
