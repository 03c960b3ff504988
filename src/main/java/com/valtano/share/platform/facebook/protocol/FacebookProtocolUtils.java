package com.valtano.share.platform.facebook.protocol;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.valtano.share.core.error.CodedResultException;
import com.valtano.share.core.error.ServerException;
import com.valtano.share.net.AbstractException;

import java.util.Set;

/**
 * Intents and results of the Facebook app protocol, and the URL of the login web dialog.
 */
public class FacebookProtocolUtils {
    static final String PACKAGE = "com.facebook.katana";
    static final String RESULT_ARGS = "com.facebook.platform.protocol.RESULT_ARGS";

    public static String getClassName() {
        return PACKAGE + ".ProxyAuth";
    }

    public static String buildLoginDialogUrl(String appId) {
        // Uri.Builder percent-encodes each value, so the comma in response_type and the redirect's
        // "://" arrive intact.
        return new Uri.Builder().scheme("https").authority("m.facebook.com").path("v2.8/dialog/oauth")
                .appendQueryParameter("client_id", appId)
                .appendQueryParameter("redirect_uri", "fbconnect://success")
                .appendQueryParameter("response_type", "token,signed_request")
                .appendQueryParameter("scope", "public_profile")
                .appendQueryParameter("display", "touch")
                .build().toString();
    }

    /** The login intent for the Facebook app, or null when the app is not installed. */
    public static Intent createLoginIntent(Context context, String appId, Set<String> permissions, String className,
                                           boolean rerequest, String audience, String e2e) {
        Intent intent = new Intent().setClassName(PACKAGE, className)
                .putExtra("client_id", appId)
                .putExtra("scope", TextUtils.join(",", permissions))
                .putExtra("default_audience", audience)
                .putExtra("auth_type", rerequest ? "rerequest" : "")
                .putExtra("e2e", e2e)
                .putExtra("response_type", "token,signed_request");
        return resolveActivityIntent(context, intent);
    }

    public static Intent resolveActivityIntent(Context context, Intent intent) {
        if (context == null || intent == null) {
            return null;
        }
        // Null when the PackageManager finds no activity for the intent.
        return context.getPackageManager().resolveActivity(intent, 0) == null ? null : intent;
    }

    /** Values of a result: the protocol's result bundle, else the intent's extras. */
    public static Bundle getSuccessResults(Intent data) {
        // data must be non-null; a result without extras gives null.
        Bundle extras = data.getExtras();
        if (extras == null) {
            return null;
        }
        Bundle args = extras.getBundle(RESULT_ARGS);
        // The protocol's nested result bundle is preferred over the raw extras.
        return args != null ? args : extras;
    }

    /** The error part of a result, or null when it holds none. */
    public static Bundle getErrorData(Intent data) {
        Bundle values = getSuccessResults(data);
        if (values == null) {
            return null;
        }
        // Any one of the three keys marks the result as an error.
        if (values.containsKey("error") || values.containsKey("error_code") || values.containsKey("error_type")) {
            return values;
        }
        return null;
    }

    /** A cancel by the user is a ServerException; other errors are coded. */
    public static AbstractException getExceptionFromErrorData(Bundle error) {
        if (error == null) {
            return null;
        }
        String type = error.getString("error_type", error.getString("error", ""));
        // The type falls back from error_type to error to "", and the message from error_message
        // to error_description to the type. Example: error "access_denied" with error_description
        // "denied" gives type "access_denied" and message "denied", and so a ServerException.
        String message = error.getString("error_message", error.getString("error_description", type));
        if ("UserCanceled".equalsIgnoreCase(type) || "access_denied".equals(type) || "4201".equals(error.getString("error_code"))) {
            return new ServerException("Facebook", message);
        }
        return new CodedResultException("Facebook", 22004, message);
    }

    public static String getCompletionStatus(Bundle results) {
        String status = results.getString("completionGesture");
        // Checks the short key, then the protocol's extra name; null when neither is present.
        return status != null ? status : results.getString("com.facebook.platform.extra.COMPLETION_GESTURE");
    }
}
