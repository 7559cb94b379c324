/*
 * Builds and shows two dialogs, the agreement itself and a quit confirmation, on the activity
 * UserAgreement holds when an instance is made. Neither dialog can be cancelled; the back key and
 * the buttons switch between them or call UserAgreement's accept and quit callbacks. currentState
 * records which dialog was last built, so showDialog can rebuild that same one.
 */
package com.qualetra.sdk.useragreement;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.qualetra.sdk.flaresdk.R;
import com.qualetra.sdk.util.Logger;

/**
 * Create User Agreement Dialog and react to events
 */
public class UserAgreementDialog {

    private Activity activity;

    /**
     * Reports the dialog last built, a value that showDialog accepts to show it again.
     */
    public State getCurrentState(){ return this.currentState; }

    private State currentState;


    public UserAgreementDialog() {
        this.currentState = State.Main;
        // Read once, so every dialog of this instance is built on the activity UserAgreement held
        // at construction.
        this.activity = UserAgreement.getActivity();
    }


    public void showDialog(State state){
        // Any state other than Quit, including null, shows the agreement dialog.
        if(state == State.Quit) {
           showQuitApplicationDialog();
        } else {
            showUserAgreementDialog();
        }
    }

    private void showUserAgreementDialog(){
        this.currentState = State.Main;
        FrameLayout frameLayout = new FrameLayout(activity);
        AlertDialog.Builder dialog = getAlertDialogBuilder();

        final Resources res = activity.getResources();

        // Not cancelable, so an outside touch does nothing and the back key reaches the key
        // listener below instead of closing the dialog.
        dialog.setView(frameLayout)
                .setTitle(res.getString(R.string.AgrementDialogTitle))
                .setMessage(R.string.AgreementDialogMessage)
                .setCancelable(false)

                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Acting only on key release turns one back press into a single switch to
                        // the quit dialog. Returning true for every key also consumes the press,
                        // so the dialog ignores other keys.
                        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                            showQuitApplicationDialog();
                            dialog.dismiss();
                        }
                        return true;
                    }
                })

                .setPositiveButton(res.getString(R.string.AgreementDialogAccept),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Stores the acceptance and finishes the agreement activity before
                                // this dialog closes.
                                UserAgreement.triggerAcceptCallback();
                                dialog.dismiss();
                            }
                        })

                .setNegativeButton(res.getString(R.string.TextPrivacyPolicy), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The link opens in another app; the button has closed this dialog, so
                        // it is shown again for the user's return.
                        openUrl(R.string.LinkPrivacyPolicy);
                        showUserAgreementDialog();
                    }
                });

        AlertDialog alert = dialog.create();
        alert.show();
    }

    private AlertDialog.Builder getAlertDialogBuilder() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // API 23 and later use the device default light alert theme; older releases fall back
            // to Holo Light.
            return new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        } else {
            return new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
        }
    }

    private void openUrl(int linkUrlResId) {
        Uri uri = Uri.parse(activity.getResources().getString(linkUrlResId));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error(UserAgreement.LOG_TAG, "No Activity found to handle URL Intent");
        }
    }


    private void showQuitApplicationDialog(){
        // Recorded before building so getCurrentState reports Quit while this dialog is up.
        this.currentState = State.Quit;
        AlertDialog.Builder dialog = getAlertDialogBuilder();


        final Resources res = activity.getResources();


        dialog.setTitle(res.getString(R.string.QuitDialogTitle))
                .setMessage(res.getString(R.string.QuitDialogMessage))
                .setCancelable(false)

                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Back on this dialog quits, unlike the Back button below, which returns
                        // to the agreement.
                        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                            UserAgreement.triggerQuitCallback();
                            dialog.dismiss();
                        }
                        return true;
                    }
                })

                .setPositiveButton(res.getString(R.string.QuitDialogAccept),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Finishes the tracked activities and sends the user to the home
                                // screen.
                                UserAgreement.triggerQuitCallback();

                            }
                        })

                .setNegativeButton(res.getString(R.string.QuitDialogBack), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Returns to the agreement dialog, which resets currentState to Main.
                        showUserAgreementDialog();
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = dialog.create();
        alert.show();
    }


    public enum State {
        Main, Quit
    }
}
