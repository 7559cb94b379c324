package com.selrarix.gameframework;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * A structure for passing parameters into a GameActivity
 */

public final class GameActivityParameters
{
    public GraphicsApi graphicsApi         = GraphicsApi.DontCare;
    public Activity    gameActivity        = null;
    public String      saveGameDir         = "";       // The app's save game directory
    public String      cacheDir            = "";       // The app's temporary cache directory
    public String      gameActivtyClassName= "";       // The java class of the GameActivity
    public String      hostAddress         = "";       // The host address passed in the intent extras
    public String      obbFileName         = "";       // The name of the obb file
    public String      apkPath             = "";       // The full path of the APK

    public GameActivityParameters(Activity a)
    {
        gameActivity = a;

        // With a null activity every string stays "" and graphicsApi stays DontCare.
        if (gameActivity != null)
        {
            // Turns the canonical name into slash-separated form, e.g. "com.example.MyGame"
            // becomes "com/example/MyGame".
            gameActivtyClassName = gameActivity.getClass().getCanonicalName().replace(".", "/");
            cacheDir = gameActivity.getCacheDir().toString();
            saveGameDir = gameActivity.getFilesDir().getAbsolutePath();

            // Get the possible host address from the intent extras
            Bundle extras = gameActivity.getIntent().getExtras();
            if (extras != null && extras.containsKey("hostaddress"))
            {
                hostAddress = extras.getString("hostaddress");
            }

            PackageManager manager = gameActivity.getPackageManager();
            ApplicationInfo info;

            // Cache the APK path
            try
            {
                // Looks up this app's own package only to read its APK path.
                info = manager.getApplicationInfo(gameActivity.getPackageName(), 0);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // Failing here aborts construction instead of leaving apkPath empty.
                throw new RuntimeException("Unable to locate APK path");
            }

            apkPath = info.sourceDir;
        }
    }
}
