package com.qualetra.sdk.useragreement;

import android.app.Activity;
import android.os.Bundle;

/**
 * The agreement screen that UserAgreement opens over the app: it shows UserAgreementDialog and
 * shows the same dialog again when it is recreated.
 */
public class UserAgreementActivity extends Activity {

    private static final String KEY_DIALOG_STATE = "UserAgreementDialogState";

    private UserAgreementDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserAgreement.setActivity(this);

        UserAgreementDialog.State state = UserAgreementDialog.State.Main;
        if (savedInstanceState != null && savedInstanceState.getSerializable(KEY_DIALOG_STATE) != null) {
            state = (UserAgreementDialog.State) savedInstanceState.getSerializable(KEY_DIALOG_STATE);
        }
        dialog = new UserAgreementDialog();
        dialog.showDialog(state);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_DIALOG_STATE, dialog.getCurrentState());
    }
}
