// Stand-in for Google Sign-In's API (a(Intent) reads the result of the sign-in activity).
// Sign-in is not rebuilt: it signs in only the account that a test or a run hands it in the
// result Intent under EXTRA_ACCOUNT; any other result answers as a cancelled sign-in.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    public static final String EXTRA_ACCOUNT = "googleSignInAccount";

    public GoogleSignInResult a(Intent data) {
        GoogleSignInAccount account = null;
        if (data != null && data.getSerializableExtra(EXTRA_ACCOUNT) instanceof GoogleSignInAccount) {
            account = (GoogleSignInAccount) data.getSerializableExtra(EXTRA_ACCOUNT);
        }
        if (account == null) {
            return new GoogleSignInResult(null, new Status(Status.SIGN_IN_CANCELLED));
        }
        return new GoogleSignInResult(account, new Status(Status.SUCCESS));
    }
}
