/*
 * Runs a Facebook login for action type 0. It first tries to launch the Facebook app for a result
 * and, if nothing can be launched, shows a web login dialog instead. Both paths lead to
 * handleLoginResult, which needs a non-empty access token and a user id taken from the signed
 * request before it fetches the profile with UserInfoRequest. The app path only continues when the
 * host passes onActivityResult through with request code 10001. Outcomes are reported through the
 * platform's notifyResult, notifyError and notifyCancel callbacks.
 */
package com.valtano.share.platform.facebook.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.valtano.share.action.Action;
import com.valtano.share.action.ActionRet;
import com.valtano.share.bean.UserInfo;
import com.valtano.share.core.error.ParamException;
import com.valtano.share.net.AbstractException;
import com.valtano.share.net.ShareRequest;
import com.valtano.share.platform.FacebookPlatform;
import com.valtano.share.platform.PlatformMethodHandler;
import com.valtano.share.platform.facebook.protocol.FacebookGraphUrls;
import com.valtano.share.platform.facebook.protocol.FacebookProtocolUtils;
import com.valtano.share.platform.facebook.FacebookWebDialog;
import com.valtano.share.platform.page.WebDialogListener;
import com.valtano.share.core.error.AuthException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Facebook 登录功能
 */
public class FacebookLoginMethod extends PlatformMethodHandler<FacebookPlatform> {

    /**
     * The same platform that is passed to super; every platform call in this class goes through
     * this field.
     */
    private FacebookPlatform platform;

    public FacebookLoginMethod(FacebookPlatform platform) {
        super(platform);
        this.platform = platform;
    }

    /**
     * Only action type 0 is claimed, and it returns true so the caller knows this handler took the
     * action; any other type returns false and starts nothing.
     */
    @Override
    public boolean handleAction(Action action) {
        boolean result = false;
        switch (action.getType()) {
            case 0:
                result = true;
                login();
                break;
        }
        return result;
    }

    // 1、首先使用 facebook app 登录，如果失败，转换为H5登录
    private void login() {
        // loginWithFacebookApp returns false only when startIntent fails, either because the
        // intent is null or because no activity handles it; only then is the web dialog shown, so
        // one path runs per login.
        if (!loginWithFacebookApp()) {
            // app登录失败
            loginWithWebDialog();
        }
    }

    /**
     * 1、在没有安装Facebook Application的时候，打开Web dialog页面去授权。
     */
    public void loginWithWebDialog() {
        // The dialog reports its result as a Bundle. A null exception means success, and the
        // bundle goes to the same handleLoginResult the app path uses, so it must carry
        // access_token and signed_request.
        String url = FacebookProtocolUtils.buildLoginDialogUrl(platform.getAppId());
        new FacebookWebDialog()
                .show(platform.getActivity(), null, url, new WebDialogListener() {
                    @Override
                    public void onCancel() {
                        platform.notifyCancel();
                    }

                    @Override
                    public void onComplete(Bundle values, AbstractException e) {
                        if (e == null) {
                            // 回调成功
                            handleLoginResult(values);
                        } else {
                            platform.notifyError(e);
                        }
                    }
                });
    }

    /**
     * 2、用Facebook Application登陆
     */
    public boolean loginWithFacebookApp() {
        String classname = FacebookProtocolUtils.getClassName();
        // Only the public_profile permission is requested, and the set is wrapped read-only before
        // it is passed on.
        final Set<String> permissions = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("public_profile")));

        // The arguments are the context, the app id, the permission set, the class name from
        // FacebookProtocolUtils, a true flag, the literal only_me and a new random UUID for each
        // attempt.
        Intent intent = FacebookProtocolUtils.createLoginIntent(platform.getContext(),
                platform.getAppId(),
                permissions,
                classname,
                true,
                "only_me",
                UUID.randomUUID().toString());

        // Request code 10001 links the later onActivityResult call to this login. The share
        // handler uses 10002, so neither reacts to the other's results.
        if (!startIntent(intent, 10001)) {
            return false;
        }

        return true;
    }

    /**
     * Returns true only when the launch went through. A null intent or an
     * ActivityNotFoundException leaves ok false, and the login caller takes that as the signal to
     * fall back to the web dialog.
     */
    protected boolean startIntent(Intent intent, int requestCode) {
        boolean ok = false;
        if (intent != null) {
            try {
                platform.getActivityLauncher().startActivityForResult(intent, requestCode);
                ok = true;
            } catch (ActivityNotFoundException ex) {
            }
        }

        return ok;
    }

    /**
     * 3、设置登录回调结果
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored. A null data Intent counts as a cancel.
        // RESULT_OK with extras goes to handleLoginResult, and RESULT_OK without extras is an
        // error. RESULT_CANCELED with data is checked for an error code.
        if (10001 == requestCode) {
            if (data == null) {
                // 登录取消了
                platform.notifyCancel();
            } else if (Activity.RESULT_OK == resultCode) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    handleLoginResult(extras);
                } else {
                    platform.notifyError(new ParamException("Facebook", "授权失败，activity result 无返回参数"));
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                handleErrorResult(data);
            } else if (resultCode != Activity.RESULT_OK) {
                // Any result code other than OK or CANCELED ends up here and is reported as an
                // error.
                platform.notifyError(new ParamException("Facebook", "授权失败，Unexpected resultCode from authorization"));
            }
        }
    }

    /**
     * Only an error_code of CONNECTION_FAILURE produces an error notification. The notifyCancel
     * below runs whatever the extras held, including when they are null.
     */
    private void handleErrorResult(Intent data) {
        Bundle e = data.getExtras();
        if (e != null) {
            String error = e.getString("error");
            if (error == null) {
                error = e.getString("error_type");
            }
            String errorCode = e.getString("error_code");

            if ("CONNECTION_FAILURE".equals(errorCode)) {
                platform.notifyError(new ParamException("Facebook", "授权失败，activity result 没有开启网络"));
            }
        }
        // 回调取消
        platform.notifyCancel();
    }

    /**
     * Checks run in order. A missing or empty access_token stops with an error before the signed
     * request is parsed. An empty user id then stops with a second error. Only when both pass is
     * the token used to fetch the profile.
     */
    private void handleLoginResult(Bundle values) {
        String token = values.getString("access_token");
        if (TextUtils.isEmpty(token)) {
            platform.notifyError(new ParamException("Facebook", "授权失败，token参数为空"));
            return;
        }
        String signed_request = values.getString("signed_request");
        String userId = parseUserId(signed_request);
        if (TextUtils.isEmpty(userId)) {
            platform.notifyError(new ParamException("Facebook", "授权失败，userid参数为空"));
            return;
        }

        // 读取用户信息
        requestUserInfo(token);
    }

    /**
     * A signed request must have exactly two dot-separated parts, and the second must be URL-safe
     * Base64 of JSON holding user_id. For example, "sig.payload" splits into ["sig", "payload"],
     * and only "payload" is decoded. Empty input, any other part count, bad Base64, non-JSON text
     * or a missing user_id (getString throws) all return an empty string, which handleLoginResult
     * reports as an error.
     */
    private String parseUserId(String signed_request) {
        if (TextUtils.isEmpty(signed_request)) {
            return "";
        }
        try {
            String[] bodyAndMac = signed_request.split("\\.");
            if (bodyAndMac.length == 2) {
                String base64UrlBody = bodyAndMac[1]; // Get the 2nd part.
                byte[] decodedBytes = Base64.decode(base64UrlBody, Base64.URL_SAFE);
                String body = new String(decodedBytes, "UTF-8");
                JSONObject jsonObject = new JSONObject(body);
                return jsonObject.getString("user_id");
            }
        } catch (Exception e) {

        }
        return "";
    }

    /**
     * 5、根据token，请求用户消息
     */
    private void requestUserInfo(final String token) {
        // The user-info URL is built from the token alone. The listener copies the same token into
        // the parsed UserInfo so the login result carries it. A null UserInfo and a request
        // failure both raise the same AuthException.
        UserInfoRequest.create(FacebookGraphUrls.getUserInfoUrl(token), new ShareRequest.ResponseListener<UserInfo>() {
            @Override
            public void onResponseSuccess(UserInfo userInfo, Object response, boolean isLocal) {
                if (userInfo != null) {
                    userInfo.setToken(token);

                    // The result is tagged with the platform's name, current action type and
                    // action tag, along with the result_success code.
                    ActionRet.LoginResult result = ActionRet.LoginResult.create(platform.getPlatformName(),
                            platform.getActionType(), platform.getActionTag(),
                            "result_success", userInfo);
                    platform.notifyResult(result);
                } else {
                    platform.notifyError(new AuthException("Facebook", "请求用户信息失败"));
                }
            }

            @Override
            public void onResponseFailure(Exception e, Object response) {
                platform.notifyError(new AuthException("Facebook", "请求用户信息失败"));
            }
        }).sendRequest();
    }
}
