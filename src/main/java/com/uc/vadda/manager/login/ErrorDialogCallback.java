/*
 * Shows an error dialog for the stored error code on the stored activity once the user confirms;
 * cancel and dismiss do nothing.
 */
package com.uc.vadda.manager.login;

import android.app.Activity;

import com.google.android.gms.common.e;
import com.uc.vadda.manager.DialogManager;

class ErrorDialogCallback implements DialogManager.ActionListener {
    Activity activity;
    int errorCode;

    @Override
    public void onConfirm() {
        // Both fields must be set before confirmation, since the dialog is built from them at that
        // moment.
        e.a(errorCode, activity, 1).show();
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onDismiss(boolean isWipOut) {
    }
}
