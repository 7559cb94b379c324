/*
 * One polling loop drives the launch for up to three seconds of wall time. Each pass answers a
 * pending permission request on the boot activity, runs queued services, builds each newly started
 * activity, and advances the main looper in 16 ms steps. The Choreographer is paused, so frames
 * happen only when the loop idles the looper. The outcome is reported through say lines and never
 * asserted, so the test fails only when a step throws.
 */
package com.qualetra.monsterio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.jaldevan.monsterio.BootActivity;
import com.jaldevan.monsterio.MonsterioActivity;
import com.qualetra.sdk.useragreement.UserAgreementActivity;
import com.selrarix.gameframework.GameView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app under Robolectric as a tap on its icon does: BootActivity from the launcher
 * intent, followed into MonsterioActivity, which runs the game on the engine stand-in for three
 * seconds and is then left. Acts as the user and the system would: grants the storage permission
 * when asked, accepts the user agreement, runs the services the app starts. -Dmonsterio.obb=FILE
 * first installs FILE as the expansion file, as the store would.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private final Application application = RuntimeEnvironment.getApplication();

    private static void say(String line) {
        System.out.println("[start] " + line);
    }

    @Test
    public void start() throws Exception {
        // Sends Robolectric's log output to stdout, next to the say lines.
        ShadowLog.stream = System.out;
        ShadowChoreographer.setPaused(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The empty default means no expansion file is installed.
        String obb = System.getProperty("monsterio.obb", "");
        if (!obb.isEmpty()) {
            // The target is the downloader helpers' save path and main expansion file name for
            // version code 42, so the app finds the file where it looks for it.
            File target = new File(Helpers.getSaveFilePath(application), Helpers.getExpansionAPKFileName(application, true, 42));
            target.getParentFile().mkdirs();
            Files.copy(new File(obb).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            say("installed the expansion file " + target);
        }

        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        say("tap on the icon: " + launcher);
        // setup runs create, start, postCreate, resume and visible, so BootActivity is on screen
        // before the loop begins.
        ActivityController<BootActivity> boot = Robolectric.buildActivity(BootActivity.class, launcher).setup();
        ActivityController<MonsterioActivity> game = null;
        // The deadline is wall-clock time that includes the 16 ms sleeps, so the number of passes
        // depends on how fast the host is.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; ) {
            answerPermissionRequest(boot.get());
            runStartedServices();
            // Robolectric hands out the most recent start first; the oldest is taken first here.
            List<Intent> starts = new ArrayList<>();
            for (Intent started; (started = shadowOf(application).getNextStartedActivity()) != null; ) {
                starts.add(0, started);
            }
            for (Intent started : starts) {
                // A started intent without an explicit component names no class that can be built,
                // so it is skipped.
                if (started.getComponent() == null) {
                    continue;
                }
                String name = started.getComponent().getClassName();
                say("started " + name);
                if (name.equals(UserAgreementActivity.class.getName())) {
                    Robolectric.buildActivity(UserAgreementActivity.class, started).setup();
                    answerAgreement();
                } else if (name.equals(MonsterioActivity.class.getName()) && game == null) {
                    game = Robolectric.buildActivity(MonsterioActivity.class, started).setup();
                    idle(16);
                    // Robolectric creates no real surface, so the SurfaceHolder callbacks are
                    // called by hand. surfaceChanged receives the view's size after the looper has
                    // idled.
                    GameView view = game.get().getGameView();
                    view.surfaceCreated(view.getHolder());
                    view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
                }
            }
            idle(16);
            Thread.sleep(16);
        }

        // If the game never started, the boot screen's status text shows where the launch stopped.
        if (game == null) {
            TextView status = boot.get().findViewById(R.id.textView);
            say("still on the boot screen: \"" + status.getText() + "\"");
            boot.pause().stop().destroy();
            return;
        }
        say("leaving the game");
        // MonsterioActivity ends the process when it is destroyed.
        game.pause().stop().destroy();
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task that falls due by then.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The user allows what the app asks for. */
    private void answerPermissionRequest(Activity activity) {
        // Only the latest request is checked, and only its first permission. It is answered only
        // while that permission is still denied, so a request answered on an earlier pass is not
        // answered again.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && !activity.isFinishing()
                && activity.checkSelfPermission(request.requestedPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
            say("allow " + String.join(", ", request.requestedPermissions));
            shadowOf(application).grantPermissions(request.requestedPermissions);
            // A new int array is all zeros, and zero is PERMISSION_GRANTED, so every requested
            // permission reads as allowed.
            int[] results = new int[request.requestedPermissions.length];
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    /** The system runs the services the app starts. */
    private void runStartedServices() throws Exception {
        for (Intent service; (service = shadowOf(application).getNextStartedService()) != null; ) {
            say("service " + service.getComponent().getClassName());
            // Each service is built from its class name and gets onCreate, then onStartCommand
            // with flags 0 and start id 1. It is never stopped here.
            Class<? extends android.app.Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(android.app.Service.class);
            Robolectric.buildService(type, service).create().startCommand(0, 1);
        }
    }

    private void answerAgreement() {
        idle(16);
        // Idling first lets posted work run before the latest dialog is fetched. The cast expects
        // that dialog to be an AlertDialog, and its positive button is the one that accepts.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        say("user agreement: \"" + shadowOf(dialog).getTitle() + "\"");
        say("accept");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(16);
    }
}
