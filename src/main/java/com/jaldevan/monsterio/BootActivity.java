/*
 * Checks that the expansion file for version 42 is present and readable before it hands control to
 * MonsterioActivity. onCreate calls tryStartGame, which branches on the file status. A missing
 * file starts the download service, or first asks for write permission. An unreadable file asks
 * for read permission. Any other status runs startGame, which launches the game with the file path
 * and finishes this activity. Permission results loop back into tryStartGame, and the inner
 * DownloaderClient, registered from onStart to onStop, updates the progress bar and status text
 * and starts the game when the download completes.
 */
package com.jaldevan.monsterio;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualetra.monsterio.R;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.impl.BroadcastDownloaderClient;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.io.File;

public class BootActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * apkFileStatus and startGame both build the file name from this one value, so the file that
     * is checked and the path handed to the game always match.
     */
    private final int m_expansionFileVersion = 42;
    private final String LOG_TAG  = "BootActivity";
    /**
     * Both codes lead to the same branch in onRequestPermissionsResult; any other request code is
     * passed on to super.
     */
    private final int PERMISSION_STORAGE_WRITE_REQUEST_CODE = 27631;
    private final int PERMISSION_STORAGE_READ_REQUEST_CODE  = 27632;

    /**
     * Built in the constructor, before any view exists, because it only keeps a reference to this
     * activity; it is registered in onStart and unregistered in onStop.
     */
    private final DownloaderClient m_client;
    private ProgressBar m_progressBar;
    private TextView m_statusText;

    /**
     * Passed together with BASE64_PUBLIC_KEY to DownloaderService.startDownloadServiceIfRequired
     * in launchDownloader.
     */
    private final byte[] SALT = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0
    };

    private final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    public BootActivity()
    {
        m_client = new DownloaderClient(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_boot);
        m_progressBar = findViewById(R.id.progressBar);
        m_statusText = findViewById(R.id.textView);

        // Notification channels exist only from API 26; this id must match the channel id that
        // launchDownloader passes to the download service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("downloader-channel", "Extension file download", NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = getApplicationContext().getSystemService(NotificationManager.class);
            if (notificationManager != null)
            {
                notificationManager.createNotificationChannel(channel);
            }
        }

        // Runs on every creation, including when the download notification reopens this activity,
        // so the file status is checked again each time.
        tryStartGame();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        m_client.register(this);
    }

    @Override
    protected void onStop()
    {
        m_client.unregister(this);
        super.onStop();
    }

    void tryStartGame()
    {
        int fileStatus = apkFileStatus();

        // 1: expansion file missing, 2: expansion file present but not readable
        if (fileStatus == 1)
        {
            // The download starts only if the OBB location is writable; otherwise, on API 23+, a
            // runtime request is made whose result re-enters tryStartGame. Below API 23 without
            // write access nothing further happens.
            if (Helpers.canWriteOBBFile(this))
            {
                launchDownloader();
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                requestStorageWritePermission();
            }
        }
        else if (fileStatus == 2)
        {
            Log.e(LOG_TAG, "Cannot read extension file.");

            // Permission is requested only when it is not already granted; if it is granted but
            // the file is still unreadable, the log lines are the only outcome.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                Log.e(LOG_TAG, "Need permission");
                requestStorageReadPermission();
            }
        }
        else
        {
            startGame();
        }
    }

    void startGame()
    {
        final Intent gameIntent = new Intent(this, MonsterioActivity.class);
        // The game starts in a new task placed over the home screen, and this boot activity
        // finishes right after, so Back from the game does not return here.
        gameIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);

        // Same file name as in apkFileStatus, prefixed with the save directory, so the game opens
        // the file that was just checked or downloaded.
        final String gamePath = Helpers.getSaveFilePath(this) + File.separator + Helpers.getExpansionAPKFileName(this, true, m_expansionFileVersion);
        gameIntent.putExtra("gamebuild", gamePath);

        final Intent intentToRedirect = this.getIntent();
        // Forwards the data URI and action of the intent that launched this activity, so a link
        // that opened the app reaches the game. Without data, the action is not copied either.
        if (intentToRedirect.getDataString() != null)
        {
            gameIntent.setData(Uri.parse(intentToRedirect.getDataString()));
            gameIntent.setAction(intentToRedirect.getAction());
        }

        startActivity(gameIntent);
        finish();
    }

    void setupDownloadUI()
    {
        // The bar starts at 0 of 100 until the first onDownloadProgress replaces the maximum with
        // the real total.
        m_progressBar.setMax(100);
        m_progressBar.setProgress(0);
        m_statusText.setText("");

        m_progressBar.setVisibility(View.VISIBLE);
        m_statusText.setVisibility(View.VISIBLE);
    }

    int apkFileStatus()
    {
        return Helpers.getFileStatus(this, Helpers.getExpansionAPKFileName(this, true, m_expansionFileVersion));
    }

    void requestStorageWritePermission()
    {
        ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_STORAGE_WRITE_REQUEST_CODE);
    }

    void requestStorageReadPermission()
    {
        ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_STORAGE_READ_REQUEST_CODE);
    }

    void launchDownloader()
    {
        // Tapping the download notification reopens this activity; CLEAR_TOP reuses an existing
        // instance instead of stacking a new one.
        final Intent notifierIntent = new Intent(BootActivity.this, BootActivity.class);
        notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        final PendingIntent pendingIntent = PendingIntent.getActivity(BootActivity.this, 0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        try
        {
            // NO_DOWNLOAD_REQUIRED means the game can start straight away; any other result shows
            // the progress UI and waits for DownloaderClient callbacks.
            int startResult = DownloaderService.startDownloadServiceIfRequired(this, "downloader-channel", pendingIntent, SALT, BASE64_PUBLIC_KEY);

            if (startResult != DownloaderService.NO_DOWNLOAD_REQUIRED)
            {
                setupDownloadUI();
            }
            else
            {
                startGame();
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // The failure is only logged, so the screen stays as it is, without the progress UI.
            Log.e(LOG_TAG, "Failed to start download service: " + e.toString());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_STORAGE_WRITE_REQUEST_CODE:
            case PERMISSION_STORAGE_READ_REQUEST_CODE:
                // An empty result array counts as a denial and closes the activity; a grant calls
                // tryStartGame, which checks the file status again.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)

                {
                    tryStartGame();
                }
                else
                {
                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    class DownloaderClient extends BroadcastDownloaderClient
    {
        BootActivity m_activity;

        DownloaderClient(BootActivity activity)
        {
            m_activity = activity;
        }

        @Override
        public void onDownloadStateChanged(int status)
        {
            // The text is set for every state, including the final one, before startGame is
            // called.
            m_activity.m_statusText.setText(Helpers.getDownloaderStringResourceIDFromState(status));

            // 5: download completed
            if (status == 5)
            {
                m_activity.startGame();
            }
        }

        @Override
        public void onDownloadProgress(DownloadProgressInfo progress)
        {
            // The maximum is reset on each callback because the total can change while the
            // download runs.
            m_activity.m_progressBar.setMax((int)progress.mOverallTotal);
            m_activity.m_progressBar.setProgress((int)progress.mOverallProgress);
        }
    }
}
