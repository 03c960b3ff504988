/*
 * Exercises LoginManager against stub servers started per test. It covers a guest login followed
 * by a switch to a robot account from DebugActivity, and a Google result fed to SettingsActivity's
 * onActivityResult. It also runs a full Facebook login, where the SDK's login activity gets its
 * redirect from the test and passes its result back to the screen. Login and refresh finish
 * asynchronously, so each state change is polled with ServerHost.waitFor. Sessions are cleared at
 * the start because the stored session outlives a single test.
 */
package com.uc.vadda.manager.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.uc.vadda.ServerHost;
import com.uc.vadda.R;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.ui.me.DebugActivity;
import com.uc.vadda.ui.MainActivity;
import com.uc.vadda.ui.me.SettingsActivity;
import com.valtano.share.platform.facebook.protocol.FacebookGraphUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubserver.StubServers;

/** A guest logs in, the session is kept, the debug screen switches it to a robot account, and logging out clears it; Google sign-in logs in its account, and the refresh at start renews or ends the session. */
@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {

    @Test
    public void guestLoginKeepsTheSessionThroughARobotSwitchUntilLogout() throws Exception {
        // The servers are closed by try-with-resources when the test ends, whether or not it
        // passes.
        try (StubServers servers = ServerHost.startServers()) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // The stored session can survive from an earlier test, so it is cleared before
            // asserting that nobody is logged in.
            LoginManager.clearUserSession();
            assertFalse(LoginManager.isLoggedIn());
            LoginManager.loginWithAccount(activity, "guest", "test", null, null);
            // loginWithAccount returns before the server answers, so the test waits for the
            // session instead of checking it at once.
            ServerHost.waitFor(LoginManager::isLoggedIn);
            assertTrue(LoginManager.isGuest());
            // The uid kept by LoginManager and the one on the current user object must agree after
            // login.
            assertEquals(LoginManager.getUid(), LoginManager.getCurrentUser().getUid());

            // the debug screen switches the session to a robot account
            ActivityController<DebugActivity> debug = Robolectric.buildActivity(DebugActivity.class).setup();
            debug.get().findViewById(R.id.btnRobotLogin).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.robot_account)).setText("robot-asha");
            dialog.findViewById(R.id.btnRight).performClick();
            // The switch is complete when the uid becomes 1001, the uid the stub servers answer
            // for robot-asha; the session is then no longer a guest's.
            ServerHost.waitFor(() -> "1001".equals(LoginManager.getUid()));
            assertFalse(LoginManager.isGuest());
            debug.pause().stop().destroy();

            LoginManager.clearUserSession();
            assertFalse(LoginManager.isLoggedIn());
        }
    }

    /**
     * onActivityResult is protected, so it is called by reflection with request code 512 and
     * RESULT_OK, in place of a result returned from Google's sign-in screen.
     */
    private static void signInResult(Activity activity, Intent data) {
        ReflectionHelpers.callInstanceMethod(activity, "onActivityResult", ClassParameter.from(int.class, 512),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, data));
    }

    @Test
    public void googleSignInLogsInItsAccountAndTheRefreshKeepsOnlyALiveTicket() throws Exception {
        try (StubServers servers = ServerHost.startServers()) {
            LoginManager.clearUserSession();
            ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
            // An intent without an account extra must leave the user logged out.
            signInResult(screen.get(), new Intent());
            assertFalse(LoginManager.isLoggedIn());

            signInResult(screen.get(), new Intent().putExtra(GoogleSignInApi.EXTRA_ACCOUNT,
                    new GoogleSignInAccount("g-42", "token", "asha@mail.example", "Asha G", null)));
            ServerHost.waitFor(LoginManager::isLoggedIn);
            assertEquals("google", AppConfig.readValue("identity_type"));

            // A stale nickname is written so the refresh can be seen replacing it with the
            // account's name "Asha G".
            AppConfig.writeValue("nickname", "stale");
            LoginManager.refreshUserInfo();
            ServerHost.waitFor(() -> "Asha G".equals(AppConfig.readValue("nickname")));

            // With the ticket replaced by "expired", the same refresh must end the session instead
            // of renewing it.
            AppConfig.writeValue("ticket", "expired");
            LoginManager.refreshUserInfo();
            ServerHost.waitFor(() -> !LoginManager.isLoggedIn());
            screen.pause().stop().destroy();
        }
    }

    /**
     * The login dialog's Facebook button opens the SDK's login page; as Facebook's web login would, the
     * page is handed the redirect for this token, and the SDK's result goes back to the screen.
     */
    private static void facebookSignIn(Activity screen, String token) throws Exception {
        // Same as the three-argument form, with no callback.
        facebookSignIn(screen, token, null);
    }

    private static void facebookSignIn(Activity screen, String token, LoginCallback callback) throws Exception {
        LoginManager.showLoginDialog(screen, R.drawable.login_for_postvideo, R.string.login_for_myvideos, "test", null, callback);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_facebook).performClick();
        // The Facebook button starts the SDK's login for a result; that recorded intent is reused
        // both to build the login page and to route its result back.
        Intent login = shadowOf(screen).getNextStartedActivityForResult().intent;
        ActivityController<FacebookActivity> page = Robolectric.buildActivity(FacebookActivity.class, login);
        // The calling activity is set before setup, so it is already in place when the login page
        // is created.
        shadowOf(page.get()).setCallingActivity(screen.getComponentName());
        page.setup();
        // The login page shows its WebView in a dialog, and getWebView is reached by reflection on
        // that dialog.
        WebView web = ReflectionHelpers.callInstanceMethod(ShadowDialog.getLatestDialog(), "getWebView");
        // The signed request is "sig." followed by the JSON payload {"user_id":"7701"} in URL-safe
        // Base64 without line breaks.
        String signed = "sig." + Base64.encodeToString("{\"user_id\":\"7701\"}".getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
        // Hands the redirect straight to the page's WebViewClient, as if the web login had
        // navigated to it, carrying the token, a 3600 second lifetime and the signed request.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "fbconnect://success#access_token=" + token + "&expires_in=3600&signed_request=" + signed);
        ServerHost.waitFor(page.get()::isFinishing);
        // After the page finishes, its result code and intent are delivered to the screen, as
        // Android would when a started-for-result activity returns.
        shadowOf(screen).receiveResult(login, shadowOf(page.get()).getResultCode(), shadowOf(page.get()).getResultIntent());
        page.pause().stop().destroy();
    }

    @Test
    public void facebookSignInLogsInTheGraphUserAndTheDrawerShowsIt() throws Exception {
        // The Graph host is a static that the test repoints at the stub servers, so it is saved
        // here and restored in finally.
        String graph = FacebookGraphUrls.host;
        AppConfig.putBoolean("auto_play", true); // not the first run: the feed opens no video by itself
        try (StubServers servers = ServerHost.startServers()) {
            FacebookGraphUrls.host = servers.get("com.valtano.share.platform.facebook.protocol.FacebookGraphUrls.host");
            // INTERNET is granted so the SDK's network calls are allowed under Robolectric.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
            LoginManager.clearUserSession();
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            // The stub Graph server rejects "not-a-token", so the screen must show the
            // authorize_error toast and stay logged out.
            facebookSignIn(screen.get(), "not-a-token");
            ServerHost.waitFor(() -> screen.get().getString(R.string.authorize_error).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(LoginManager.isLoggedIn());

            facebookSignIn(screen.get(), "fb-token-kiran");
            ServerHost.waitFor(LoginManager::isLoggedIn);
            assertEquals("facebook", AppConfig.readValue("identity_type"));
            TextView name = (TextView) screen.get().findViewById(R.id.me_name);
            // The drawer's name view is polled until it shows "Kiran", the name the stub Graph
            // server gives for fb-token-kiran.
            ServerHost.waitFor(() -> "Kiran".equals(name.getText().toString()));
            screen.pause().stop().destroy();
            LoginManager.clearUserSession();
        } finally {
            FacebookGraphUrls.host = graph;
        }
    }

    @Test
    public void facebookSignInTellsTheCallerOnceAfterTheServerLogin() throws Exception {
        String graph = FacebookGraphUrls.host;
        // Unlike the test above, this one restores auto_play in finally, so later tests see its
        // earlier value.
        String autoPlay = AppConfig.readValue("auto_play");
        AppConfig.putBoolean("auto_play", true);
        try (StubServers servers = ServerHost.startServers()) {
            FacebookGraphUrls.host = servers.get("com.valtano.share.platform.facebook.protocol.FacebookGraphUrls.host");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
            LoginManager.clearUserSession();
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            // A one-element array lets the anonymous callback count calls, since it can only
            // capture effectively final locals.
            final int[] successes = {0};
            facebookSignIn(screen.get(), "fb-token-kiran", new LoginCallback() {
                @Override
                public void onSuccess() {
                    successes[0]++;
                }

                @Override
                public void onFailure() {
                }

                @Override
                public void onCancel() {
                }
            });
            ServerHost.waitFor(LoginManager::isLoggedIn);
            // The count is read once login is seen, so the callback must have fired by then, and
            // fired only once.
            assertEquals(1, successes[0]);
            screen.pause().stop().destroy();
            LoginManager.clearUserSession();
        } finally {
            FacebookGraphUrls.host = graph;
            AppConfig.writeValue("auto_play", autoPlay);
        }
    }
}
