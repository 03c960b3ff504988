/*
 * Turns the result of a Google sign-in activity into one of three outcomes: success, failure or
 * cancel. On success it copies the account's fields into a UserInfo and hands them to
 * LoginManager's third-party login. Every outcome shows a toast, notifies the optional callback
 * and logs a "user_auth" analytics event tagged with fromSource. The connection callbacks only
 * log.
 */
package com.uc.vadda.manager.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.valtano.share.bean.UserInfo;
import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.util.ResourceUtils;

import java.util.Map;

public class GoogleAuthManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Log tag taken from the class name, shared by every log line here.
     */
    private final String tag = GoogleAuthManager.class.getSimpleName();
    private String fromSource;
    private LoginCallback callback;
    /**
     * Forwarded unchanged to LoginManager.loginThirdParty on success.
     */
    private Map<String, Object> extraParams;

    private GoogleAuthManager() { }

    public static GoogleAuthManager getInstance() {
        // The nested holder class creates the single instance on first access. Because of this,
        // the callback and source fields are shared by every caller.
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static GoogleAuthManager instance = new GoogleAuthManager();
    }

    /**
     * The loading dialog is hidden before anything else, so it closes whatever the outcome.
     */
    public void handleLoginResult(Activity activity, Intent signInIntent) {
        LoginManager.hideLoadingDialog();
        GoogleSignInResult result = Auth.q.a(signInIntent);
        // A successful result still counts as a failure if it carries no account.
        if (result != null && result.c()) {
            Logger.logWarning(tag, "onActivityResult login success");
            GoogleSignInAccount signInAccount = result.b();
            if (signInAccount != null) {
                onAuthorizeSuccess(activity, signInAccount);
            } else {
                onAuthorizeFailure(activity);
            }
        } else if (result != null && result.a() != null && result.a().f()) {
            onAuthorizeCancel(activity);
        } else {
            onAuthorizeFailure(activity);
        }
    }

    private void onAuthorizeSuccess(Activity activity, GoogleSignInAccount account) {
        Logger.logWarning(tag, "authorizeSuccess DisplayName=" + account.d() + " Email=" + account.c()
                + " PhotoUrl=" + account.e());
        // The third-party login is started before the toast and callback. The callback is also
        // passed into that login, so it may hear from both places.
        loginWithGoogleAccount(account);
        LoginManager.showToastOnUiThread(activity, ResourceUtils.getString(R.string.authorize_success));
        // The callback is optional, and each outcome checks it for null.
        if (callback != null) {
            callback.onSuccess();
        }
        Analytics.getInstance().logEvent("user_auth", "action",  "succ", "type", "google", "from", fromSource);
    }


    private void onAuthorizeFailure(Activity activity) {
        Logger.logWarning(tag, "authorizeFail login fail");
        LoginManager.showToastOnUiThread(activity, ResourceUtils.getString(R.string.authorize_error));
        if (callback != null) {
            callback.onFailure();
        }
        Analytics.getInstance().logEvent("user_auth", "action",  "error", "type", "google", "from", fromSource);
    }

    private void onAuthorizeCancel(Activity activity) {
        LoginManager.showToastOnUiThread(activity, ResourceUtils.getString(R.string.authorize_cancel));
        Analytics.getInstance().logEvent("user_auth", "action",  "cancel", "type", "google", "from", fromSource);
        if (callback != null) {
            callback.onCancel();
        }
    }


    /**
     * The same id and token are stored in UserInfo and also passed as separate arguments to the
     * server login.
     */
    private void loginWithGoogleAccount(GoogleSignInAccount account) {
        UserInfo userInfo = new UserInfo();
        userInfo.setUserId(account.a());
        userInfo.setToken(account.b());
        userInfo.setName(account.d());
        Uri photoUrl = account.e();
        // A missing photo URL leaves the avatar unset rather than storing null.
        if (photoUrl != null) {
            userInfo.setAvatarUrl(photoUrl.toString());
        }
        userInfo.setEmail(account.c());
        Logger.logWarning(tag, "requestGoogleUserInfo userInfo=" + userInfo.toString());
        LoginManager.loginThirdParty(account.a(), account.b(), "google", userInfo.toJsonString(), fromSource, extraParams, callback);
    }

    /**
     * Connection events are only logged; they do not change the sign-in flow.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.logWarning(tag, "onConnectionFailed:" + connectionResult.toString());
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.logWarning(tag, "onConnected");

    }

    @Override
    public void onConnectionSuspended(int i) {
        Logger.logWarning(tag, "onConnectionSuspended");

    }
}
