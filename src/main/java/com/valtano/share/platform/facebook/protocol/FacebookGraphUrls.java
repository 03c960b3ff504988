/*
 * Builds the Graph API user profile URL; Uri.encode escapes the token so its reserved characters
 * stay inside access_token.
 */
package com.valtano.share.platform.facebook.protocol;

import android.net.Uri;

public class FacebookGraphUrls {
    /** Graph API host; a setting can point it at another server. */
    public static String host = "https://graph.facebook.com";

    public static String getUserInfoUrl(String token) {
        return host + "/me?fields=id,name,gender,birthday,picture&access_token=" + Uri.encode(token);
    }
}
