/*
 * Decides whether a UGC user, given either as a detail object or as a bare id, is the account
 * logged in on this device by comparing the id with the login uid. A null detail, an empty id or a
 * logged-out state all give false.
 */
package com.uc.vadda.ui.ugc.userinfo;

import android.text.TextUtils;

import com.uc.vadda.entity.UGCUserDetail;
import com.uc.vadda.manager.login.LoginManager;

/**
 * UGC用户身份帮助类
 */

public class UserIdentityHelper {
    public static boolean isCurrentUser(UGCUserDetail userDetail) {
        boolean isCurrentUser = userDetail != null && !TextUtils.isEmpty(userDetail.mUserId);
        if (isCurrentUser) {
            // Stays empty while logged out, so a non-empty id can never match it.
            String uid = "";
            if (LoginManager.isLoggedIn()) {
                uid = LoginManager.getUid();
            }

            isCurrentUser = userDetail.mUserId.equals(uid);
        }

        return isCurrentUser;
    }

    public static boolean isCurrentUserId(String userId) {
        boolean isCurrentUser = !TextUtils.isEmpty(userId);
        if (isCurrentUser) {
            String uid = "";
            if (LoginManager.isLoggedIn()) {
                uid = LoginManager.getUid();
            }

            isCurrentUser = userId.equals(uid);
        }

        return isCurrentUser;
    }
}
