/*
 * Tests the install-referrer receiver and the first start of MainActivity. The first test feeds a
 * percent-encoded referrer, then checks the stored type and info and the opened topic screen. The
 * second checks that a malformed referrer is received without an exception. The third captures the
 * install data that the first start posts to a local HTTP server. Tests that start the app run
 * inside the ServerHost stub servers, which try-with-resources closes.
 */
package com.uc.vadda.referrer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.uc.vadda.ServerHost;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.network.ApiUrls;
import com.uc.vadda.util.AesCipher;
import com.uc.vadda.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServers;

/** The install referrer's type and info are kept, and the first start opens the page they name. */
@RunWith(RobolectricTestRunner.class)
public class GPReferrerReceiverTest {

    @Test
    public void referrerIsKeptAndTheFirstStartOpensItsPage() throws Exception {
        try (StubServers servers = ServerHost.startServers()) {
            ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
            Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
            // The whole referrer value arrives percent-encoded, and the assertions expect the
            // receiver to decode it before it reads the type and info pairs.
            intent.putExtra("referrer", "type%3Dhashtag%26info%3D3001");
            new GPReferrerReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
            assertEquals("hashtag", AppConfig.readValue("gp_ref_type"));
            assertEquals("3001", AppConfig.readValue("gp_ref_info"));

            AppConfig.writeValue("first_install", ""); // the app's settings outlive a test: this is the first start
            // setup drives MainActivity through create, start and resume; the activity it starts
            // meanwhile is read back from its shadow.
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            Intent opened = shadowOf(screen.get()).getNextStartedActivity();
            assertEquals("com.uc.vadda.ui.ugc.topic.TopicActivity", opened.getComponent().getClassName());
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void referrerWithABarePercentSignIsReceivedWithoutACrash() {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        // "%of" is not a valid percent escape, so a plain URL decode of this value would throw;
        // the test passes only if onReceive returns without an exception.
        intent.putExtra("referrer", "utm_source=store&utm_campaign=50%off");
        new GPReferrerReceiver().onReceive(RuntimeEnvironment.getApplication(), intent);
    }

    /** Attribution: the first start sends the attribution SDK's install data, encrypted, to the API host. */
    @Test
    public void firstStartSendsTheInstallData() throws Exception {
        // The host field and both settings are static or persisted state that later tests see, so
        // they are saved here and put back in the finally block.
        String apiHost = ApiUrls.apiHost;
        String enabled = AppConfig.readValue("af_enable");
        String saved = AppConfig.readValue("af_conversion_cata_saved");
        List<String> sent = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, and the server is read back from getAddress
        // to build the API host.
        com.sun.net.httpserver.HttpServer api = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // The handler records each request body and answers 200 with no body (length -1). The list
        // is copy-on-write because the handler runs on the server's threads while the test reads
        // it.
        api.createContext(ApiUrls.appsFlyerInstallPath, ex -> {
            sent.add(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        api.start();
        try (StubServers servers = ServerHost.startServers()) {
            ApiUrls.apiHost = "http://127.0.0.1:" + api.getAddress().getPort();
            AppConfig.writeValue("af_enable", "1"); // the settings outlive a test: a fetched config or an earlier start set these
            AppConfig.writeValue("af_conversion_cata_saved", "");
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            ServerHost.waitFor(() -> !sent.isEmpty());
            // Pulls the value of the data form field out of the body, e.g. "a=1&data=XYZ&b=2"
            // gives "XYZ", and URL-decodes it before it is decrypted and parsed as JSON.
            String data = URLDecoder.decode(sent.get(0).replaceFirst("(^|.*&)data=([^&]*).*", "$2"), "UTF-8");
            assertEquals("Organic", new org.json.JSONObject(AesCipher.decrypt(data)).getString("af_status"));
            screen.pause().stop().destroy();
        } finally {
            ApiUrls.apiHost = apiHost;
            AppConfig.writeValue("af_enable", enabled);
            AppConfig.writeValue("af_conversion_cata_saved", saved);
            api.stop(0);
        }
    }
}
