// Stand-in for Google Play services' Status of a call; f() tells whether the user cancelled it.
package com.google.android.gms.common.api;

public class Status {

    public static final int SUCCESS = 0;
    /** Code of a sign-in that the user cancelled. */
    public static final int SIGN_IN_CANCELLED = 12501;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean f() {
        return statusCode == SIGN_IN_CANCELLED;
    }
}
