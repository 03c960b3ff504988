// Stand-in for Google Sign-In's account (obfuscated members: a() id, b() id token, c() e-mail,
// d() display name, e() photo URL). Sign-in is not rebuilt: an account exists only where a test
// or a run makes one and hands it to GoogleSignInApi in the sign-in result.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import java.io.Serializable;

public class GoogleSignInAccount implements Serializable {

    private final String id;
    private final String idToken;
    private final String email;
    private final String displayName;
    private final String photoUrl;

    public GoogleSignInAccount(String id, String idToken, String email, String displayName, String photoUrl) {
        this.id = id;
        this.idToken = idToken;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String a() {
        return id;
    }

    public String b() {
        return idToken;
    }

    public String c() {
        return email;
    }

    public String d() {
        return displayName;
    }

    public Uri e() {
        return photoUrl == null ? null : Uri.parse(photoUrl);
    }
}
