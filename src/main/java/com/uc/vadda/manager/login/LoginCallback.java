/*
 * Reports the outcome of an authorization attempt: success, failure, or cancellation by the user.
 */
package com.uc.vadda.manager.login;

public interface LoginCallback {

    void onSuccess();

    void onFailure();

    void onCancel();
}
