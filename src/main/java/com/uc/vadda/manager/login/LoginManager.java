/*
 * Stores the signed-in user's session as string keys in AppConfig and runs the sign-in flows: a
 * login prompt dialog, Facebook authorization, and guest and robot accounts. A Facebook sign-in
 * goes from startAuthorize through the shared CallbackManager to a FacebookLoginCallback, then to
 * fetchFacebookUserInfo, which binds the Facebook identity to a current guest or logs in with it.
 * Server replies pass through handleThirdPartyLoginResponse or handleThirdPartyBindResponse, which
 * store the user with saveUserSession and post a UserEvent on the default EventBus. One static
 * loading dialog is shown when a sign-in starts and hidden by whichever handler ends it, and each
 * step logs an Analytics event tagged with the login type and the page that started it.
 */
package com.uc.vadda.manager.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.valtano.share.action.ActionRet;
import com.valtano.share.bean.UserInfo;
import com.valtano.share.core.error.AuthException;
import com.valtano.share.net.ShareRequest;
import com.valtano.share.platform.FacebookPlatform;
import com.valtano.share.platform.facebook.protocol.FacebookGraphUrls;
import com.valtano.share.platform.facebook.login.UserInfoRequest;
import com.uc.vadda.R;
import com.uc.vadda.common.Analytics;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.common.BaseApplication;
import com.uc.vadda.entity.User;
import com.uc.vadda.entity.event.CommonEvent;
import com.uc.vadda.entity.event.UserEvent;
import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.network.HttpException;
import com.uc.vadda.network.HttpManager;
import com.uc.vadda.network.RequestParams;
import com.uc.vadda.util.AesCipher;
import com.uc.vadda.util.ResourceUtils;
import com.uc.vadda.util.log.Logger;
import com.uc.vadda.widgets.loadingdrawable.LoadingRendererFactory;
import com.uc.vadda.widgets.loadingdrawable.LoadingView;

import java.util.Arrays;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * All members are static, so the three fields below are shared by every caller in the process and
 * outlive any single activity.
 */
public class LoginManager {

    /**
     * Created on first use by getFacebookCallbackManager and then reused, so every authorization
     * attempt registers its callback on this same instance.
     */
    private static CallbackManager facebookManager;
    /**
     * The single loading dialog shared by all sign-in flows; showLoadingDialog only builds a new
     * one when this one is null or not showing, so overlapping starts reuse the visible dialog.
     */
    private static Dialog loginDialog;
    /**
     * The spinner inside loginDialog; hideLoadingDialog stops it before dismissing the dialog.
     */
    private static LoadingView loadingView;

    /**
     * 判断当前用户是否已登录
     */
    public static boolean isLoggedIn() {
        // Logged in means both uid and ticket are non-empty; clearUserSession writes empty
        // strings, which TextUtils.isEmpty treats the same as keys that were never written.
        String uid = AppConfig.readValue("uid");
        String ticket = AppConfig.readValue("ticket");
        return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(ticket);
    }

    /**
     * 判断当前用户是否为游客
     */
    public static boolean isGuest() {
        String uid = AppConfig.readValue("uid");
        String ticket = AppConfig.readValue("ticket");
        String identityType = AppConfig.readValue("identity_type");
        // A guest needs a full session plus identity_type exactly equal to "guest"; the comparison
        // is case-sensitive, so "Guest" is not a guest.
        return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(ticket) && !TextUtils.isEmpty(identityType) && "guest".equals(identityType);
    }

    /**
     * 获取当前登录用户信息，未登录返回null
     */
    public static User getCurrentUser() {
        // Stays null unless uid and ticket are both set, so after clearUserSession callers get
        // null rather than a user with blank fields.
        User userTem = null;
        String uid = AppConfig.readValue("uid");
        String ticket = AppConfig.readValue("ticket");
        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(ticket)) {
            String nickname = AppConfig.readValue("nickname");
            String avatarUrl = AppConfig.readValue("avatar_url");
            String gender = AppConfig.readValue("gender");
            String identityType = AppConfig.readValue("identity_type");
            String biography = AppConfig.readValue("biography");
            // The constructor takes the first seven stored values; birthday and the location
            // fields are assigned directly below from their own keys.
            userTem = new User(uid, ticket, nickname, avatarUrl,
                    gender, identityType, biography);
            userTem.birthday = AppConfig.readValue("birthday");
            userTem.countryId = AppConfig.readValue("country_id");
            userTem.countryCode = AppConfig.readValue("country_code");
            userTem.countryName = AppConfig.readValue("country_name");
            userTem.provinceId = AppConfig.readValue("province_id");
            userTem.provinceName = AppConfig.readValue("province_name");
            userTem.cityId = AppConfig.readValue("city_id");
            userTem.cityName = AppConfig.readValue("city_name");
        }
        return userTem;
    }

    /**
     * 获取当前用户的 uid
     */
    public static String getUid() {
        // Returns the stored value with no login check; pair it with isLoggedIn to tell a real uid
        // from a blank one.
        return AppConfig.readValue("uid");
    }

    /**
     * 获取当前用户的 ticket
     */
    public static String getTicket() {
        return AppConfig.readValue("ticket");
    }

    /**
     * Writes each user field to the same keys getCurrentUser reads, then posts MSG_USER_LOGIN
     * carrying the user, the page that started the login and its params. The writes come before
     * the post, so a subscriber that reads LoginManager state already sees the new session.
     * handleUserInfoResponse also calls this, with an empty fromPage and null params.
     */
    public static void saveUserSession(User user, String fromPage, Map<String, Object> params) {
        AppConfig.writeValue("uid", user.getUid());
        AppConfig.writeValue("ticket", user.getTicket());
        AppConfig.writeValue("nickname", user.getNickname());
        AppConfig.writeValue("avatar_url", user.getAvatar_url());
        AppConfig.writeValue("gender", user.getGender());
        AppConfig.writeValue("identity_type", user.getIdentity_type());
        AppConfig.writeValue("biography", user.getBiography());

        AppConfig.writeValue("birthday", user.birthday);
        AppConfig.writeValue("country_id", user.countryId);
        AppConfig.writeValue("country_code", user.countryCode);
        AppConfig.writeValue("country_name", user.countryName);
        AppConfig.writeValue("province_id", user.provinceId);
        AppConfig.writeValue("province_name", user.provinceName);
        AppConfig.writeValue("city_id", user.cityId);
        AppConfig.writeValue("city_name", user.cityName);

        UserEvent userEvent = new UserEvent(UserEvent.MSG_USER_LOGIN);
        userEvent.setmUser(user);
        userEvent.setmLoginFrom(fromPage);
        userEvent.setFromMap(params);
        EventBus.getDefault().post(userEvent);
    }

    /**
     * Same writes as saveUserSession, but subscribers get a CommonEvent for a profile update
     * instead of a login UserEvent.
     */
    public static void saveUserAndNotify(User user) {
        AppConfig.writeValue("uid", user.getUid());
        AppConfig.writeValue("ticket", user.getTicket());
        AppConfig.writeValue("nickname", user.getNickname());
        AppConfig.writeValue("avatar_url", user.getAvatar_url());
        AppConfig.writeValue("gender", user.getGender());
        AppConfig.writeValue("identity_type", user.getIdentity_type());
        AppConfig.writeValue("biography", user.getBiography());

        AppConfig.writeValue("birthday", user.birthday);
        AppConfig.writeValue("country_id", user.countryId);
        AppConfig.writeValue("country_code", user.countryCode);
        AppConfig.writeValue("country_name", user.countryName);
        AppConfig.writeValue("province_id", user.provinceId);
        AppConfig.writeValue("province_name", user.provinceName);
        AppConfig.writeValue("city_id", user.cityId);
        AppConfig.writeValue("city_name", user.cityName);

        EventBus.getDefault().post(new CommonEvent(CommonEvent.MSG_USER_UPDATE_PROFILE_SUCC));
    }

    /**
     * Overwrites every key saveUserSession writes with an empty string instead of removing it;
     * isLoggedIn then returns false and getCurrentUser returns null. The logout UserEvent carries
     * no user.
     */
    public static void clearUserSession() {
        AppConfig.writeValue("uid", "");
        AppConfig.writeValue("ticket", "");
        AppConfig.writeValue("nickname", "");
        AppConfig.writeValue("avatar_url", "");
        AppConfig.writeValue("gender", "");
        AppConfig.writeValue("identity_type", "");
        AppConfig.writeValue("biography", "");

        AppConfig.writeValue("birthday", "");
        AppConfig.writeValue("country_id", "");
        AppConfig.writeValue("country_code", "");
        AppConfig.writeValue("country_name", "");
        AppConfig.writeValue("province_id", "");
        AppConfig.writeValue("province_name", "");
        AppConfig.writeValue("city_id", "");
        AppConfig.writeValue("city_name", "");

        UserEvent userEvent = new UserEvent(UserEvent.MSG_USER_LOGOUT);
        EventBus.getDefault().post(userEvent);
    }

    /**
     * Same as startAuthorize with no callback; the guest bind popup starts Facebook authorization
     * through here.
     */
    public static void authorizeWithPlatform(final Activity activity, final String loginType,
                                             final String fromPage, final Map<String, Object> params) {
        startAuthorize(activity, loginType, fromPage, params, null);
    }

    /**
     * Starts one authorization attempt: a null activity returns before anything is shown or
     * logged, and a null loginType throws NullPointerException at the equals check.
     */
    public static void startAuthorize(final Activity activity, final String loginType,
                                      final String fromPage, final Map<String, Object> params,
                                      final LoginCallback callback) {
        if (activity == null) {
            return;
        }
        // The Facebook SDK is initialized lazily, and only when loginType is "facebook".
        if (loginType.equals("facebook") && !FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(activity);
        }
        // A fresh callback is built for each attempt so that its result is reported with this
        // attempt's activity, fromPage, params and callback.
        FacebookLoginCallback loginCallback = createLoginCallback(activity, loginType, fromPage, params, callback);
        // Registration comes before logInWithReadPermissions, so the result of the login launched
        // on the next line already has a receiver on the shared manager.
        com.facebook.login.LoginManager.getInstance().registerCallback(getFacebookCallbackManager(), loginCallback);
        // Only public_profile is requested; fetchFacebookUserInfo later reads the user through a
        // Graph URL built from the resulting token.
        com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile"));
        // The spinner stays up until a FacebookLoginCallback handler or fetchFacebookUserInfo
        // hides it.
        showLoadingDialog(activity);
        Analytics.getInstance().logEvent("user_auth", "action", "start", "type", loginType, "from", fromPage);
    }

    /**
     * 第三方登录接口
     */
    public static void loginThirdParty(final String openId, final String token, final String identityType,
                                       final String userInfo, final String fromPage,
                                       final Map<String, Object> params,
                                       final LoginCallback callback) {
        // Registers or logs in with a third-party identity. open_id, token and user_info pass
        // through AesCipher.encrypt, while identity_type is sent as given. A reply goes to
        // handleThirdPartyLoginResponse, and a network error only reports failure to the callback
        // and logs.
        Analytics.getInstance().logEvent("user_login", "action", "start", "type", identityType, "from", fromPage);
        RequestParams requestParams = RequestParams.createDefault();
        requestParams.addUrlParam("open_id", AesCipher.encrypt(openId));
        requestParams.addUrlParam("token", AesCipher.encrypt(token));
        requestParams.addUrlParam("identity_type", identityType);
        requestParams.addUrlParam("user_info", AesCipher.encrypt(userInfo));
        String apiUrl = ApiUrls.buildConfiguredUrl(ApiUrls.userThirdPartyRegisterPath);
        HttpManager.getInstance().postAsync(apiUrl, requestParams, new HttpManager.BaseResponseHandler() {
            @Override
            public void onError(HttpException e) {
                if (callback != null) {
                    callback.onFailure();
                }
                Analytics.getInstance().logEvent("user_login", "action", "error", "type", identityType, "from", fromPage);
            }

            @Override
            public boolean onData(String data) {
                handleThirdPartyLoginResponse(data, identityType, fromPage, params, callback);
                return false;
            }
        });
    }

    /**
     * Treats a reply as a login only when data is non-empty, parses as JSON, has status "1" and
     * yields a User from User.parseFromJson. The session is then saved (posting the login event)
     * before the toast, the callback and the success event, and the method returns. Anything else,
     * including a JSON parse exception, falls through to the fail toast and fail event. For
     * example, {"status":1} and {"status":"1"} both pass the check because optString turns the
     * number 1 into "1", while {"status":0} gives "0" and fails.
     */
    private static void handleThirdPartyLoginResponse(String data, String identityType, String fromPage,
                                                      Map<String, Object> params, LoginCallback callback) {
        Logger.logObject("USER", "requestUserThirdPartyRegisterCallback");
        try {
            if (!TextUtils.isEmpty(data)) {
                JSONObject json = new JSONObject(data);
                if ("1".equals(json.optString("status"))) {
                    User user = User.parseFromJson(json);
                    if (user != null) {
                        saveUserSession(user, fromPage, params);
                        // The application context is used so the toast does not depend on the
                        // activity that started the login.
                        showToast(BaseApplication.getAppContext(), BaseApplication.getAppContext().getString(R.string.login_success));
                        if (callback != null) {
                            callback.onSuccess();
                        }
                        Analytics.getInstance().logEvent("user_login", "action", "succ", "type", identityType, "from", fromPage);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        showToast(BaseApplication.getAppContext(), BaseApplication.getAppContext().getString(R.string.login_fail));
        Analytics.getInstance().logEvent("user_login", "action", "fail", "type", identityType, "from", fromPage);
    }

    /**
     * 刷新当前用户信息
     */
    public static void refreshUserInfo() {
        // Runs only with a stored session; network errors are ignored, so the stored session is
        // kept when the server cannot be reached.
        if (isLoggedIn()) {
            RequestParams requestParams = RequestParams.createDefault();
            String apiUrl = ApiUrls.buildConfiguredUrl(ApiUrls.userInfoTicketPath);
            HttpManager.getInstance().postAsync(apiUrl, requestParams, new HttpManager.BaseResponseHandler() {
                @Override
                public void onError(HttpException e) {

                }

                @Override
                public boolean onData(String data) {
                    handleUserInfoResponse(data);
                    return false;
                }
            });
        }
    }

    /**
     * Status "1" with a parseable user re-saves the session, which posts MSG_USER_LOGIN again with
     * an empty fromPage. Any other status clears the session and posts a logout. For example,
     * {"status":"0"} logs the user out. Empty data, a JSON parse exception, or status "1" with no
     * parseable user leaves the stored session untouched.
     */
    private static void handleUserInfoResponse(String data) {
        Logger.logObject("USER", "requestUserInfoTicketCallback");
        try {
            if (!TextUtils.isEmpty(data)) {
                JSONObject json = new JSONObject(data);
                if ("1".equals(json.optString("status"))) {
                    User user = User.parseFromJson(json);
                    if (user != null) {
                        saveUserSession(user, "", null);
                    }
                } else {
                    clearUserSession();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the toast to the UI thread so that SDK and network callbacks can call it from any
     * thread. A null activity makes runOnUiThread throw, and the catch swallows that.
     */
    public static void showToastOnUiThread(final Activity activity, final String content) {
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showToast(activity, content);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception from creating or showing the toast is printed and swallowed, so a failed toast
     * never breaks the login flow that called it.
     */
    private static void showToast(Context context, String content) {
        try {
            Toast.makeText(context, content, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发帖
     */
    public static void showPostVideoLogin(Activity activity) {
        // Each show*Login wrapper below passes an icon, a message and a fromPage tag. The tag ends
        // up in the popup analytics and, after a successful login, in the UserEvent posted by
        // saveUserSession.
        showLoginDialog(activity, R.drawable.login_for_postvideo, R.string.login_for_postvideo, "postvideo", null, null);
    }

    /**
     * 点赞视频
     */
    public static void showLikeVideoLogin(Activity activity, Map<String, Object> params) {
        showLoginDialog(activity, R.drawable.login_for_likevideo, R.string.login_for_likevideo, "likevideo", params, null);
    }

    /**
     * 关注TA
     */
    public static void showFollowLogin(Activity activity, Map<String, Object> params) {
        showFollowLoginWithCallback(activity, params, null);
    }

    public static void showFollowLoginWithCallback(Activity activity, Map<String, Object> params, LoginCallback callback) {
        showLoginDialog(activity, R.drawable.login_for_follow, R.string.login_for_follow, "follow", params, callback);
    }

    /**
     * Unlike the other wrappers, the fromPage tag here comes from the caller.
     */
    public static void showRankLogin(Activity activity, Map<String, Object> params, String fromPage) {
        showLoginDialog(activity, R.drawable.login_for_rank, R.string.ugc_rank_login, fromPage, params, null);
    }

    /**
     * 发表评论
     */
    public static void showCommentLogin(Activity activity) {
        showLoginDialog(activity, R.drawable.login_for_comment, R.string.login_for_comment, "comment", null, null);
    }

    public static void showCommentLoginWithCallback(Activity activity, LoginCallback callback) {
        showLoginDialog(activity, R.drawable.login_for_comment, R.string.login_for_comment, "comment", null, callback);
    }

    /**
     * Uses the comment icon with the instant-message text.
     */
    public static void showImLogin(Activity activity) {
        showLoginDialog(activity, R.drawable.login_for_comment, R.string.login_for_im, "im", null, null);
    }

    /**
     * 我的视频
     */
    public static void showMyVideosLogin(Activity activity) {
        showLoginDialog(activity, R.drawable.login_for_postvideo, R.string.login_for_myvideos, "myvideos", null, null);
    }

    /**
     * Builds a new fullscreen dialog from layout_user_login on each call, with the icon and
     * message taken from the given resource IDs. The Facebook button starts authorization and the
     * guest button starts a guest login. Each of those buttons dismisses the dialog and logs the
     * choice. The close button, back and a touch outside only dismiss it.
     */
    public static void showLoginDialog(final Activity activity, int resId, int textRes,
                                       final String fromPage, final Map<String, Object> params,
                                       final LoginCallback callback) {
        // Logs that the popup was shown; the button handlers log the same event name with an added
        // type, so shown and chosen counts can be compared per fromPage.
        Analytics.getInstance().logEvent("user_popup", "from", fromPage);
        View loginDialogView = LayoutInflater.from(activity).inflate(R.layout.layout_user_login, null);
        final Dialog dialog = new Dialog(activity, R.style.LoginDialogFullscreen);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(loginDialogView);
        ImageView iconView = (ImageView) loginDialogView.findViewById(R.id.iv_login_icon);
        iconView.setImageResource(resId);
        TextView desView = (TextView) loginDialogView.findViewById(R.id.tv_login_des);
        desView.setText(textRes);

        loginDialogView.findViewById(R.id.btn_facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.startAuthorize(activity, "facebook", fromPage, params, callback);
                if (dialog != null) {
                    dialog.dismiss();
                }
                Analytics.getInstance().logEvent("user_popup", "from", fromPage, "type", "facebook");
            }
        });
        loginDialogView.findViewById(R.id.btn_guest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.loginWithAccount(activity, "guest", fromPage, params, callback);
                if (dialog != null) {
                    dialog.dismiss();
                }
                Analytics.getInstance().logEvent("user_popup", "from", fromPage, "type", "guest");
            }
        });

        ((ImageButton) loginDialogView.findViewById(R.id.ibtn_close)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
        dialog.show();
    }

    /**
     * Posts to guestRegisterPath with default params whatever loginType is; loginType only labels
     * the analytics events and is passed on as identityType. The spinner is hidden on both
     * outcomes before the reply goes through the same handler as third-party login, so a guest
     * session is stored the same way.
     */
    public static void loginWithAccount(final Activity activity, final String loginType,
                                        final String fromPage, final Map<String, Object> params,
                                        final LoginCallback callback) {
        showLoadingDialog(activity);
        Analytics.getInstance().logEvent("user_login", "action", "start", "type", loginType, "from", fromPage);
        RequestParams requestParams = RequestParams.createDefault();
        String apiUrl = ApiUrls.buildConfiguredUrl(ApiUrls.guestRegisterPath);
        HttpManager.getInstance().postAsync(apiUrl, requestParams, new HttpManager.BaseResponseHandler() {
            @Override
            public void onError(HttpException e) {
                hideLoadingDialog();
                Analytics.getInstance().logEvent("user_login", "action", "error", "type", loginType, "from", fromPage);
            }

            @Override
            public boolean onData(String data) {
                hideLoadingDialog();
                handleThirdPartyLoginResponse(data, loginType, fromPage, params, callback);
                return false;
            }
        });
    }

    /**
     * 第三方绑定接口
     */
    private static void bindThirdParty(String openId, String token, final String identityType,
                                       String userInfo, final String fromPage,
                                       final Map<String, Object> params) {
        Analytics.getInstance().logEvent("user_bind", "action", "start", "type", identityType, "from", fromPage);
        RequestParams requestParams = RequestParams.createDefault();
        requestParams.addUrlParam("open_id", AesCipher.encrypt(openId));
        requestParams.addUrlParam("token", AesCipher.encrypt(token));
        requestParams.addUrlParam("identity_type", identityType);
        requestParams.addUrlParam("user_info", AesCipher.encrypt(userInfo));
        String apiUrl = ApiUrls.buildConfiguredUrl(ApiUrls.thirdPartyBindPath);
        HttpManager.getInstance().postAsync(apiUrl, requestParams, new HttpManager.BaseResponseHandler() {
            @Override
            public void onError(HttpException e) {
                Analytics.getInstance().logEvent("user_bind", "action", "error", "type", identityType, "from", fromPage);
            }

            @Override
            public boolean onData(String data) {
                handleThirdPartyBindResponse(data, identityType, fromPage, params);
                return false;
            }
        });
    }

    /**
     * Uses the same acceptance rule as handleThirdPartyLoginResponse: non-empty data, status "1"
     * and a parseable user. On success saveUserSession replaces the stored session with the
     * returned user and posts MSG_USER_LOGIN, and the toasts use the bind strings.
     */
    private static void handleThirdPartyBindResponse(String data, String identityType, String fromPage, Map<String, Object> params) {
        Logger.logObject("USER", "requestUserThirdPartyBindCallback");
        try {
            if (!TextUtils.isEmpty(data)) {
                JSONObject json = new JSONObject(data);
                if ("1".equals(json.optString("status"))) {
                    User user = User.parseFromJson(json);
                    if (user != null) {
                        saveUserSession(user, fromPage, params);
                        showToast(BaseApplication.getAppContext(), BaseApplication.getAppContext().getString(R.string.bind_success));
                        Analytics.getInstance().logEvent("user_bind", "action", "succ", "type", identityType, "from", fromPage);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        showToast(BaseApplication.getAppContext(), BaseApplication.getAppContext().getString(R.string.bind_fail));
        Analytics.getInstance().logEvent("user_bind", "action", "fail", "type", identityType, "from", fromPage);
    }

    /**
     * 游客提示绑定 Facebook
     */
    public static void showGuestBindPopupDelayed(final Activity activity) {
        // The no-argument Handler binds to the calling thread's Looper, so this must be called
        // from a thread that has one. The popup runs 1500 ms later, and an exception from it, for
        // example because the activity has gone meanwhile, is printed and swallowed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    showGuestBindPopup(activity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1500);
    }

    /**
     * Shows the bind prompt only to guests, using the AppConfig counter user_guest_bind_popup. A
     * count of 0 or less shows the prompt, with a negative count first treated as 0. The count is
     * written as count + 1 before the dialog appears. For example, a stored 0 becomes 1 and the
     * prompt shows, then the next call reads 1 and does nothing.
     */
    private static void showGuestBindPopup(final Activity activity) {
        if (isGuest()) {
            int count = AppConfig.getInt("user_guest_bind_popup");
            // 只提示一次
            if (count <= 0) {
                if (count < 0) {
                    count = 0;
                }
                AppConfig.putInt("user_guest_bind_popup", count + 1);
                Analytics.getInstance().logEvent("user_bind_popup");
                final AlertDialog.Builder builder;
                // The AlertDialog.Builder constructor that takes a theme exists only from API
                // level 11.
                if (Build.VERSION.SDK_INT >= 11) {
                    builder = new AlertDialog.Builder(activity, R.style.DialogFullscreen);
                } else {
                    builder = new AlertDialog.Builder(activity);
                }
                final AlertDialog dialog = builder.create();
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                // show() runs the dialog's onCreate, which installs AlertDialog's own layout;
                // setting the content view afterwards replaces it, and the findViewById calls
                // below depend on that.
                dialog.show();
                dialog.setContentView(R.layout.ugc_common_confirm_dialog);
                TextView msgView = (TextView) dialog.findViewById(R.id.tvMsg);
                msgView.setText(R.string.login_connect_msg);

                TextView cancelView = (TextView) dialog.findViewById(R.id.btnLeft);
                cancelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Analytics.getInstance().logEvent("user_bind_popup", "action", "cancel");
                    }
                });
                TextView okView = (TextView) dialog.findViewById(R.id.btnRight);
                okView.setText(R.string.login_connect);
                okView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The user is still a guest here, so once Facebook returns,
                        // fetchFacebookUserInfo takes the bind branch; the bind is reported with
                        // fromPage "submitvideo" and no params.
                        LoginManager.authorizeWithPlatform(activity, "facebook", "submitvideo", null);
                        Analytics.getInstance().logEvent("user_bind_popup", "action", "connect");
                    }
                });
                // After the content is replaced, the window is set to wrap its content height and
                // centred, so the dialog does not fill the height given by the fullscreen style.
                Window window = dialog.getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setGravity(Gravity.CENTER);
                window.setAttributes(lp);
            }
        }
    }

    /**
     * Creates the CallbackManager on first call and returns that same instance afterwards;
     * startAuthorize registers each attempt's callback on it.
     */
    public static CallbackManager getFacebookCallbackManager() {
        if (LoginManager.facebookManager == null) {
            LoginManager.facebookManager = CallbackManager.Factory.create();
        }
        return LoginManager.facebookManager;
    }

    public static LoginManager.FacebookLoginCallback createLoginCallback(Activity activity, String loginType,
                                                                         String fromPage, Map<String, Object> params,
                                                                         LoginCallback callback) {
        return new LoginManager.FacebookLoginCallback(activity, loginType, fromPage, params, callback);
    }

    /**
     * Requests the Facebook user through a Graph URL built from the access token. The listener
     * reads the parsed UserInfo from reqId, not from response. It stores the token on that
     * UserInfo and reports success to the platform. It then binds for a guest or logs in
     * otherwise. A missing user or a failed request reports an error to the platform and failure
     * to the callback.
     */
    private static void fetchFacebookUserInfo(final AccessToken token, final Activity activity,
                                              final String loginType, final String fromPage,
                                              final Map<String, Object> params,
                                              final LoginCallback callback) {
        final String url = FacebookGraphUrls.getUserInfoUrl(token.getToken());
        final FacebookPlatform platform = new FacebookPlatform();
        final UserInfoRequest request = UserInfoRequest.create(url,
                new ShareRequest.ResponseListener() {
                    @Override
                    public void onResponseSuccess(Object reqId, Object response, boolean isLiveData) {
                        // A reqId that is not a UserInfo throws ClassCastException here.
                        handleUserInfo((UserInfo) reqId, response, isLiveData);
                    }

                    public void handleUserInfo(UserInfo userInfo, Object response, boolean isLiveData) {
                        // The spinner is hidden before the server bind or login starts, so it is
                        // not shown while that request runs.
                        hideLoadingDialog();
                        if (userInfo != null) {
                            userInfo.setToken(token.getToken());
                            ActionRet.LoginResult result = ActionRet.LoginResult.create(platform.getPlatformName(),
                                    platform.getActionType(), platform.getActionTag(), "result_success", userInfo);
                            platform.notifyResult(result);
                            // The guest check is read once, so the branch below and the callback
                            // decision after it always agree.
                            boolean guest = isGuest();
                            if (guest) {
                                bindThirdParty(userInfo.getUserId(), userInfo.getToken(),
                                        loginType, userInfo.toJsonString(), fromPage, params);
                            } else {
                                loginThirdParty(userInfo.getUserId(), userInfo.getToken(),
                                        loginType, userInfo.toJsonString(), fromPage, params, callback);
                            }
                            // The authorization is reported as a success here, before the server
                            // login or bind request has answered. The callback hears it here only
                            // for a guest, since loginThirdParty tells the callback itself.
                            showToastOnUiThread(activity, ResourceUtils.getString(R.string.authorize_success));
                            if (guest && callback != null) {
                                callback.onSuccess();
                            }
                            Analytics.getInstance().logEvent("user_auth", "action", "succ", "type", loginType, "from", fromPage);
                        } else {
                            showToastOnUiThread(activity,
                                    ResourceUtils.getString(R.string.authorize_error));
                            Analytics.getInstance().logEvent("user_auth", "action", "error", "type", loginType, "from", fromPage);
                            platform.notifyError(new AuthException("Facebook", "请求用户信息失败"));
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }
                    }

                    @Override
                    public void onResponseFailure(Exception ex, Object reqId) {
                        // A request failure follows the same error path as a missing user.
                        hideLoadingDialog();
                        showToastOnUiThread(activity,
                                ResourceUtils.getString(R.string.authorize_error));
                        Analytics.getInstance().logEvent("user_auth", "action", "error", "type", loginType, "from", fromPage);
                        platform.notifyError(new AuthException("Facebook", "请求用户信息失败"));
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                });
        request.sendRequest();
    }

    /**
     * Does nothing for a null, finishing or destroyed activity. A new dialog is built only when
     * none is showing, so a second call while the spinner is visible keeps the first dialog. Back
     * cancels it, but a touch outside does not.
     */
    public static void showLoadingDialog(Activity activity) {
        if (!isActivityInvalid(activity)) {
            if (loginDialog == null || !loginDialog.isShowing()) {
                loginDialog = new Dialog(activity, R.style.FacebookLoginFullscreen);
                loginDialog.setContentView(R.layout.loading_view_lottie);
                loadingView = (LoadingView) loginDialog.findViewById(R.id.loadingProgressBar);
                loadingView.setLoadingRenderer(LoadingRendererFactory.create(activity, 2));
                loadingView.setVisibility(View.VISIBLE);
                loginDialog.setCancelable(true);
                loginDialog.setCanceledOnTouchOutside(false);
                loginDialog.show();
                loadingView.start();
            }
        }
    }

    /**
     * Does nothing when no dialog is showing. The animation is stopped first, and an
     * IllegalArgumentException from dismiss, which is thrown when the dialog's window is no longer
     * attached, is swallowed. The reference is kept, and the next showLoadingDialog replaces it
     * because it is no longer showing.
     */
    public static void hideLoadingDialog() {
        if (loginDialog != null && loginDialog.isShowing()) {
            loadingView.stop();
            try {
                loginDialog.dismiss();
            } catch (IllegalArgumentException e) {
            }
        }
    }

    private static boolean isActivityInvalid(Activity activity) {
        // Activity.isDestroyed exists only from API level 17, so older devices check only null and
        // finishing; && binds tighter than ||, so the version test guards just that call.
        if (activity == null || activity.isFinishing() || Build.VERSION.SDK_INT >= 17 && activity.isDestroyed()) {
            return true;
        }
        return false;
    }

    /**
     * Carries one attempt's activity, labels and callback into Facebook's three outcomes. Success
     * hands the token to fetchFacebookUserInfo, cancel toasts and reports onCancel, and error logs
     * out of Facebook and reports failure. Each handler either hides the loading dialog itself or
     * passes the work to fetchFacebookUserInfo, whose listener hides it.
     */
    public static class FacebookLoginCallback implements FacebookCallback<LoginResult> {
        private Activity activity;
        private String loginType;
        private String fromPage;
        private Map<String, Object> params;
        private LoginCallback callback;

        public FacebookLoginCallback(Activity activity, String loginType, String fromPage,
                                     Map<String, Object> params, LoginCallback callback) {
            this.activity = activity;
            this.loginType = loginType;
            this.fromPage = fromPage;
            this.params = params;
            this.callback = callback;
        }

        @Override
        public void onSuccess(LoginResult loginResult) {
            // A success with no result or no access token is treated as a failure, with no toast
            // and no analytics event.
            if (loginResult == null || loginResult.getAccessToken() == null) {
                hideLoadingDialog();
                if (callback != null) {
                    callback.onFailure();
                }
                return;
            }
            fetchFacebookUserInfo(loginResult.getAccessToken(), activity,
                    loginType, fromPage, params, callback);
        }

        @Override
        public void onCancel() {
            Logger.logObject("USER", "Authorize onCancel");
            showToastOnUiThread(activity,
                    ResourceUtils.getString(R.string.authorize_cancel));
            Analytics.getInstance().logEvent("user_auth", "action", "cancel", "type", loginType, "from", fromPage);
            hideLoadingDialog();
            if (callback != null) {
                callback.onCancel();
            }
        }

        @Override
        public void onError(FacebookException error) {
            // Logging out clears the Facebook login state after an error; the initialization check
            // keeps this call from reaching an SDK that was never set up.
            if (FacebookSdk.isInitialized()) {
                com.facebook.login.LoginManager.getInstance().logOut();
            }
            showToastOnUiThread(activity,
                    ResourceUtils.getString(R.string.authorize_error));
            Analytics.getInstance().logEvent("user_auth", "action", "error", "type", loginType, "from", fromPage);
            hideLoadingDialog();
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    /**
     * Works like loginWithAccount, but sends robot_account to robotLoginPath as given, without
     * AesCipher.encrypt. A network error also shows the login_fail toast. The reply goes through
     * handleThirdPartyLoginResponse, so a robot session is stored and announced like any other
     * login.
     */
    public static void loginRobotAccount(final Activity activity, final String loginType,
                                         final String fromPage, final Map<String, Object> params,
                                         final LoginCallback callback, String robotAccount) {
        showLoadingDialog(activity);
        Analytics.getInstance().logEvent("user_login", "action", "start", "type", loginType, "from", fromPage);
        RequestParams requestParams = RequestParams.createDefault();
        requestParams.addUrlParam("robot_account", robotAccount);
        String apiUrl = ApiUrls.buildConfiguredUrl(ApiUrls.robotLoginPath);
        HttpManager.getInstance().postAsync(apiUrl, requestParams, new HttpManager.BaseResponseHandler() {
            @Override
            public void onError(HttpException e) {
                hideLoadingDialog();
                Analytics.getInstance().logEvent("user_login", "action", "error", "type", loginType, "from", fromPage);
                showToast(BaseApplication.getAppContext(), BaseApplication.getAppContext().getString(R.string.login_fail));
            }

            @Override
            public boolean onData(String data) {
                hideLoadingDialog();
                handleThirdPartyLoginResponse(data, loginType, fromPage, params, callback);
                return false;
            }
        });
    }

}
