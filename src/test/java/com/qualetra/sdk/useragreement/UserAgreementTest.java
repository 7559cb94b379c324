/*
 * Checks the user agreement gate. With the agreement enabled in flaresdk.json, the first activity
 * to start is covered by UserAgreementActivity, whose dialog accepts, links to the privacy policy
 * or asks to quit. Tests set up a plain Activity and launch the agreement screen with the intent
 * it started. They press dialog buttons and keys, then check default shared preferences, finishing
 * state and the next started activity. The helpers idle the main looper before reading
 * ShadowDialog.getLatestDialog, so posted dialog work has run first.
 */
package com.qualetra.sdk.useragreement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class UserAgreementTest {

    private final Application application = RuntimeEnvironment.getApplication();

    /** The app's first screen; flaresdk.json enables the agreement, so the agreement screen opens over it. */
    private ActivityController<UserAgreementActivity> openAgreement(ActivityController<Activity> game) {
        // getNextStartedActivity gives null when nothing started, so the getComponent call throws
        // if the agreement screen did not open.
        Intent started = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(UserAgreementActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(UserAgreementActivity.class, started).setup();
    }

    private static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        // The most recent dialog shown anywhere, so after a recreate this is the new screen's
        // dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(int button) {
        // performClick runs the button's listener; the idle after it lets any following dialog or
        // started activity land before assertions.
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void acceptingStoresTheVersionAndTheScreenStaysAway() {
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<UserAgreementActivity> agreement = openAgreement(game);
        assertEquals("User Agreement", shadowOf(dialog()).getTitle().toString());

        click(DialogInterface.BUTTON_POSITIVE);
        // Accepting stores version 1; -1 is the test's default meaning nothing was stored.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(application).getInt(UserAgreement.KEY_USER_AGREEMENT_ACCEPTED_VERSION, -1));
        assertTrue(agreement.get().isFinishing());

        game.pause().resume();
        // Once the agreement is accepted, a resume of the game starts no agreement screen.
        assertNull(shadowOf(game.get()).getNextStartedActivity());
        // The next launch checks again and finds it accepted.
        UserAgreement.checkUserAgreement(application);
        assertNull(shadowOf(Robolectric.buildActivity(Activity.class).setup().get()).getNextStartedActivity());
    }

    @Test
    public void anActivityDestroyedBeforeAnyStartIsLetGo() throws Exception {
        // The agreement keeps its started activities for the life of the process: this is a new one.
        Field started = UserAgreement.class.getDeclaredField("activityList");
        started.setAccessible(true);
        started.set(null, null);
        // Created and destroyed without ever starting, this activity must leave the list still
        // null.
        Robolectric.buildActivity(Activity.class).create().destroy();
        assertNull(started.get(null));
    }

    @Test
    public void privacyPolicyLinkAndQuitDialog() {
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<UserAgreementActivity> agreement = openAgreement(game);

        // The negative button opens the privacy policy link but keeps the agreement dialog up.
        click(DialogInterface.BUTTON_NEGATIVE);
        Intent link = shadowOf(agreement.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.qualetra.com/privacy-policy", link.getDataString());
        assertTrue(dialog().isShowing());
        assertEquals("User Agreement", shadowOf(dialog()).getTitle().toString());

        // Back asks whether to quit; "Back" returns to the agreement.
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("Quit", shadowOf(dialog()).getTitle().toString());
        // In the quit dialog the negative button is Back, which returns to the agreement.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("User Agreement", shadowOf(dialog()).getTitle().toString());

        // A recreated screen shows the dialog it showed.
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Bundle state = new Bundle();
        // The saved bundle and the same intent recreate the screen as a configuration change
        // would.
        agreement.saveInstanceState(state);
        Robolectric.buildActivity(UserAgreementActivity.class, agreement.getIntent()).setup(state);
        assertEquals("Quit", shadowOf(dialog()).getTitle().toString());

        // Quitting finishes the game activity, sends the user to the home screen and stores no
        // accepted version.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(game.get().isFinishing());
        Intent home = shadowOf(application).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(application).getInt(UserAgreement.KEY_USER_AGREEMENT_ACCEPTED_VERSION, -1));
    }
}
