/*
 * Callbacks keyed by platform name; a failure gives a numeric code with its message rather than an
 * exception object.
 */
package com.valtano.share.open;

import com.valtano.share.bean.UserInfo;

/**
 * Hears one login or share action: onPreAction before it starts, then one of success, failure or
 * cancel, on the main thread. A login success carries the user, a share success null.
 */
public interface OnActionListener {
    void onPreAction(String platformName, Object extra);

    void onSuccess(String platformName, UserInfo userInfo);

    void onFailed(String platformName, int errorCode, String errorMsg);

    void onCancel(String platformName);
}
