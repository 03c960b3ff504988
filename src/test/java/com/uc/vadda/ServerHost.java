/*
 * Shared helpers for Robolectric tests. They start StubServers and copy its appSettings into
 * AppConfig, post a form over HttpURLConnection, switch the active network, and poll a condition
 * while the main looper runs. The helpers hold no state of their own, but values written to
 * AppConfig stay after the servers close. waitFor lets background network threads and main-looper
 * work both make progress from a single test thread.
 */
package com.uc.vadda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.uc.vadda.common.AppConfig;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StubServers;

/** Test support: the stand-in servers, the app pointed at them, waiting on replies. */
public final class ServerHost {

    private ServerHost() {
    }

    /** Starts the stand-in servers and points the app's settings at them. */
    public static StubServers startServers() throws Exception {
        return startServers(new File(StubServers.DEFAULT_DATA));
    }

    /** The same, with the servers' data from this file. */
    public static StubServers startServers(File dataFile) throws Exception {
        StubServers servers = StubServers.start(dataFile);
        // Every setting the servers report is written, replacing earlier values under the same
        // keys.
        for (Map.Entry<String, String> e : servers.appSettings().entrySet()) {
            AppConfig.writeValue(e.getKey(), e.getValue());
        }
        return servers;
    }

    /** Posts the form to url, as the app's requests do, and gives the answer's text. */
    public static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // setDoOutput makes the request a POST with the form as its body.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        try (InputStream in = c.getInputStream()) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body. An empty body makes it throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Makes a connected network of this type the active one (null: none) and broadcasts the change, as the system does. */
    public static void connect(Integer type, int subType) {
        Application app = RuntimeEnvironment.getApplication();
        // With type null no network is active. Otherwise the network is CONNECTED and available
        // with the given subtype.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type == null ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subType, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling runs the receivers the broadcast queued, so callers see their effects as soon as
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, letting network threads answer meanwhile. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 200 rounds of 50 ms looper time, each followed by a 40 ms sleep, give background threads
        // at least 8 seconds of real time before the AssertionError.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The condition is checked after idling, so main-looper work has run before each
            // check. An exception from the condition ends the wait.
            if (condition.call()) {
                return;
            }
            Thread.sleep(40);
        }
        throw new AssertionError("timed out waiting");
    }
}
