/*
 * Probes fixed lists of HTTP URLs and reports the status code of the first that answers with any
 * 2xx status: one list for app-server endpoints, one for Google endpoints. probeServer and
 * probeGoogle each walk their list in order through probeUrl, which opens a connection, reads the
 * status and disconnects, yielding -1 on failure.
 */
package com.uc.vadda.core.ugc;

import android.text.TextUtils;

import com.uc.vadda.common.AppConfig;
import com.uc.vadda.download2.DefaultNetwork;
import com.uc.vadda.download2.Network;
import com.uc.vadda.util.log.Logger;

public class ConnectivityChecker {
    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully built
     * object.
     */
    private static volatile ConnectivityChecker instance = null;
    private static final String[] googleProbeUrls = new String[]{
            "http://www.google.com/generate_204",
            "http://clients1.google.com/generate_204",
            "http://clients3.google.com/generate_204",
            "http://www.google-analytics.com/generate_204",
            "http://172.217.24.196/generate_204",
            "http://172.217.24.206/generate_204",
            "http://216.58.199.14/generate_204"
    };
    private static final String[] serverProbeUrls = new String[]{
            "http://upload01.probe.example/generate_204",
            "http://203.0.113.10/generate_204"
    };

    private ConnectivityChecker() {
    }

    public static ConnectivityChecker getInstance() {
        if (instance == null) {
            synchronized (ConnectivityChecker.class) {
                if (instance == null) {
                    instance = new ConnectivityChecker();
                }
            }
        }
        return instance;
    }


    public boolean isConnected() {
        int code = probeServer();
        // Only exactly 204 counts here: a probe answering 200 stops the loop in probeServer but
        // still makes this return false.
        return code == 204;
    }

    public int probeServer() {
        int code = -1;
        // If no URL gives 2xx, the code from the last URL tried is returned, such as 404, or -1 if
        // that probe threw.
        for (int i = 0; i < serverProbeUrls.length; i++) {
            code = probeUrl(serverProbeUrls[i]);
            if (code >= 200 && code <= 299) {
                break;
            }
        }
        return code;
    }

    public int probeGoogle() {
        int code = -1;
        for (int i = 0; i < googleProbeUrls.length; i++) {
            code = probeUrl(googleProbeUrls[i]);
            if (code >= 200 && code <= 299) {
                break;
            }
        }
        return code;
    }

    private int probeUrl(String url) {
        // The setting "connectivity_probe_host" (host:port) takes the place of every listed host.
        String host = AppConfig.readValue("connectivity_probe_host");
        if (!TextUtils.isEmpty(host)) {
            url = url.replaceFirst("//[^/]+", "//" + host);
        }
        int code = -1;
        Network.Connection connection = null;
        try {
            connection = new DefaultNetwork().open(url);
            code = connection.getResponseCode();
        } catch (Throwable e) {
            // Any Throwable from opening or reading is logged and leaves code at -1.
            Logger.logTaggedWithThrowable(this, "detectNetwork error", e);
        } finally {
            // connection is still null when open threw, so only an opened connection is
            // disconnected.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return code;
    }
}
