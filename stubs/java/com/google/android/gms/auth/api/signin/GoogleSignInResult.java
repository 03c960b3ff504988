// Stand-in for Google Sign-In's result (obfuscated members: a() status, b() account, c() success).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public class GoogleSignInResult {

    private final GoogleSignInAccount account;
    private final Status status;

    public GoogleSignInResult(GoogleSignInAccount account, Status status) {
        this.account = account;
        this.status = status;
    }

    public Status a() {
        return status;
    }

    public GoogleSignInAccount b() {
        return account;
    }

    public boolean c() {
        return status.getStatusCode() == Status.SUCCESS;
    }
}
