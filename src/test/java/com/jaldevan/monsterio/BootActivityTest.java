/*
 * Drives the launch screen through three outcomes: an installed expansion file that can be read
 * hands off to the game activity, a missing file starts the downloader service and shows its
 * state, and missing storage access is requested first. Each test prepares storage and granted
 * permissions before building the activity, because the screen decides during setup. Started
 * activities are read back from the shadow's queue, and the game activity is found by class name.
 */
package com.jaldevan.monsterio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.qualetra.monsterio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BootActivityTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private File expansionFile;

    @Before
    public void setUp() {
        // Mounted external storage is needed for the expansion file path to point anywhere usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The main expansion file of version 42, at the path the downloader helpers compute, so
        // the activity under test looks for this same file.
        expansionFile = new File(Helpers.getSaveFilePath(application), Helpers.getExpansionAPKFileName(application, true, 42));
    }

    private void installExpansionFile() throws Exception {
        // The tests only need the file to exist, so its content stays empty.
        expansionFile.getParentFile().mkdirs();
        expansionFile.createNewFile();
    }

    /**
     * Drains the started-activity queue until an intent for the given class turns up. Intents
     * started before it are consumed and lost to later calls, and the method returns null once the
     * queue is empty.
     */
    private Intent nextStarted(BootActivity activity, String className) {
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(className))
                return intent;
        }
        return null;
    }

    @Test
    public void aReadableExpansionFileStartsTheGameWithTheLaunchingLink() throws Exception {
        installExpansionFile();
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("monsterio://invite?code=7"));
        BootActivity boot = Robolectric.buildActivity(BootActivity.class, link).setup().get();

        Intent game = nextStarted(boot, MonsterioActivity.class.getName());
        // The game gets the expansion file's path in the "gamebuild" extra, and the launching
        // link's data and action are carried over unchanged.
        assertEquals(expansionFile.getPath(), game.getStringExtra("gamebuild"));
        assertEquals("monsterio://invite?code=7", game.getDataString());
        assertEquals(Intent.ACTION_VIEW, game.getAction());
        assertTrue(boot.isFinishing());
    }

    @Test
    public void aMissingFileIsDownloadedAndTheRefusedLicenceShows() {
        // With write access but no file, the expected path is a download, not a permission
        // request.
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<BootActivity> controller = Robolectric.buildActivity(BootActivity.class).setup();
        BootActivity boot = controller.get();

        Intent service = shadowOf(application).getNextStartedService();
        assertEquals(DownloaderService.class.getName(), service.getComponent().getClassName());
        assertEquals(View.VISIBLE, boot.findViewById(R.id.progressBar).getVisibility());
        // The downloader service is run by hand from the very intent the screen started. Queued
        // main-thread work is then idled so its state reaches the screen.
        Robolectric.buildService(DownloaderService.class, service).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // In this setup the download fails as unlicensed, and the screen shows that state's text
        // instead of starting the game. The screen stays open.
        assertEquals(application.getString(com.google.android.vending.expansion.downloader.R.string.state_failed_unlicensed),
                ((TextView) boot.findViewById(R.id.textView)).getText().toString());
        assertNull(nextStarted(boot, MonsterioActivity.class.getName()));
        assertTrue(!boot.isFinishing());
    }

    @Test
    public void storagePermissionIsAskedWhenNeededAndADenialCloses() throws Exception {
        // Missing and not writable: write access is asked for.
        ShadowActivity.PermissionsRequest request = shadowOf(Robolectric.buildActivity(BootActivity.class).setup().get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // Present but unreadable: read access is asked for; denying it closes the screen.
        installExpansionFile();
        // The file from the previous step persists within this test, so this launch finds it
        // present but lacks read access.
        BootActivity boot = Robolectric.buildActivity(BootActivity.class).setup().get();
        request = shadowOf(boot).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The request code and permissions are echoed back from the recorded request, as the
        // platform would do.
        boot.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        assertTrue(boot.isFinishing());

        // Allowing it starts the game.
        boot = Robolectric.buildActivity(BootActivity.class).setup().get();
        request = shadowOf(boot).getLastRequestedPermission();
        // Granting it in the shadow too keeps the platform's permission state in line with the
        // result reported below.
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        boot.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        assertTrue(nextStarted(boot, MonsterioActivity.class.getName()) != null);
    }
}
