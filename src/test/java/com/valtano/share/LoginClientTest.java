/*
 * Runs the share SDK's Facebook login against a local HTTP server whose address replaces the Graph
 * host. startLogin initializes the SDK, starts the login, runs the service it asks for and opens
 * the assist page. Each test then completes auth one way, either with an activity result from the
 * Facebook app or with the web dialog's redirect. It checks the user reported to the listener and
 * the Graph path requested with the token.
 */
package com.valtano.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.uc.vadda.ServerHost;
import com.uc.vadda.R;
import com.valtano.share.action.ActService;
import com.valtano.share.bean.UserInfo;
import com.valtano.share.open.LoginClient;
import com.valtano.share.open.OnActionListener;
import com.valtano.share.open.ShareSdk;
import com.valtano.share.platform.facebook.protocol.FacebookGraphUrls;
import com.valtano.share.platform.page.PlatformAssistActivity;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginClientTest {
    /**
     * The assist page that startLogin builds; the tests read its started activities and feed it
     * the auth result.
     */
    private PlatformAssistActivity page;

    private HttpServer graph;
    /**
     * One slot the handler thread fills with the last request URI it served.
     */
    private final String[] asked = new String[1];

    @Before
    public void startGraph() throws Exception {
        graph = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        graph.createContext("/", ex -> {
            asked[0] = ex.getRequestURI().toString();
            // Every path answers with the same user JSON, and its gender female comes back as 1 in
            // the reported event.
            byte[] body = "{\"id\":\"7\",\"name\":\"Ana\",\"gender\":\"female\",\"picture\":{\"data\":{\"url\":\"http://127.0.0.1/a.jpg\"}}}".getBytes();
            ex.sendResponseHeaders(200, body.length);
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        });
        graph.start();
        // The field is static, so every Graph call in the process goes to this server until it is
        // set again.
        FacebookGraphUrls.host = "http://127.0.0.1:" + graph.getAddress().getPort();
    }

    @After
    public void stopGraph() {
        graph.stop(0);
    }

    /**
     * withApp registers a resolver entry for the Facebook app's ProxyAuth activity, so the login
     * takes the app path. Without that entry it falls back to the web dialog.
     */
    private List<String> startLogin(Application app, boolean withApp) throws Exception {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.facebook.katana";
        info.activityInfo.name = "com.facebook.katana.ProxyAuth";
        if (withApp) {
            ShareClientTest.addResolveInfo(app, new Intent().setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth"), info);
        }
        ShareSdk.sdkInitialize(app, new OkHttpNetWork(app));
        ServerHost.waitFor(ShareSdk::availableSdkCongfig);
        final List<String> events = new ArrayList<>();
        LoginClient.doFacebookLogin(new OnActionListener() {
            public void onPreAction(String platform, Object extra) { }
            public void onSuccess(String platform, UserInfo user) { events.add(user.getUserId() + " " + user.getName() + " " + user.getGender() + " " + user.getToken()); }
            public void onFailed(String platform, int code, String msg) { events.add("failed " + code); }
            public void onCancel(String platform) { events.add("cancel"); }
        });
        // Draining the loop runs the login's queued work, which starts the service. The service is
        // then run by hand with that intent, and the assist page opens from an intent built for
        // the same action.
        shadowOf(Looper.getMainLooper()).idle();
        Intent action = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ActService.class, action).create().startCommand(0, 1);
        page = Robolectric.buildActivity(PlatformAssistActivity.class, ShareClientTest.pageIntent(app, action)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }


    /** Login hands the Facebook app its auth intent; the returned token leads to the Graph user, parsed and reported. */
    @Test
    public void logsInThroughTheAppAndGraph() throws Exception {
        List<String> events = startLogin(RuntimeEnvironment.getApplication(), true);
        // The signed request has the form sig.payload, where the payload is Base64 of a JSON
        // user_id, as the auth result carries it.
        String signed = "sig." + Base64.encodeToString("{\"user_id\":\"7\"}".getBytes(), Base64.NO_WRAP);
        Intent auth = shadowOf(page).getNextStartedActivity();
        assertEquals("com.facebook.katana.ProxyAuth", auth.getComponent().getClassName());
        assertEquals("public_profile", auth.getStringExtra("scope"));
        shadowOf(page).receiveResult(auth, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "TOKEN1").putExtra("signed_request", signed));
        ServerHost.waitFor(() -> !events.isEmpty());
        // The event string holds the id 7, the name, gender 1 and the token from the auth result.
        assertEquals("[7 Ana 1 TOKEN1]", events.toString());
        assertEquals("/me?fields=id,name,gender,birthday,picture&access_token=TOKEN1", asked[0]);
    }

    /** Without the Facebook app: the web dialog page opens the login page, and its redirect's token leads to the Graph user. */
    @Test
    public void logsInThroughTheWebDialogWithoutTheApp() throws Exception {
        List<String> events = startLogin(RuntimeEnvironment.getApplication(), false);
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.webview);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://m.facebook.com/v2.8/dialog/oauth?"));
        String signed = "sig." + Base64.encodeToString("{\"user_id\":\"7\"}".getBytes(), Base64.NO_WRAP);
        // as the page redirects once the user has agreed
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "fbconnect://success#access_token=TOKEN2&signed_request=" + signed));
        ServerHost.waitFor(() -> !events.isEmpty());
        assertEquals("[7 Ana 1 TOKEN2]", events.toString());
        assertEquals("/me?fields=id,name,gender,birthday,picture&access_token=TOKEN2", asked[0]);
    }
}
