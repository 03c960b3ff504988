// Stand-in for Google Sign-In's entry point (obfuscated field q: the sign-in API).
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public class Auth {

    public static final GoogleSignInApi q = new GoogleSignInApi();
}
