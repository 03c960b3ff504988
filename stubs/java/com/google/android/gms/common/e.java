// Stand-in for Google Play services' obfuscated error-dialog helper (com.google.android.gms.common.e):
// a(errorCode, activity, requestCode) gives a dialog that tells the services error.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class e {

    public static Dialog a(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
