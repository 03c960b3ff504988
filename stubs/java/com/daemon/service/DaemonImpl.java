// Stand-in for the native keep-alive daemon (com.daemon.service.DaemonImpl), a native program
// that restarts a service after its process dies. No native daemon runs here, and the app's
// process never dies under its host, so it only records the service it was asked to keep.
package com.daemon.service;

import android.content.Context;

public class DaemonImpl {

    private static final DaemonImpl instance = new DaemonImpl();

    private String serviceName;
    private String extraKey;
    private String extraValue;

    public static DaemonImpl getInstance() {
        return instance;
    }

    public synchronized void startDaemonService(Context context, String serviceName, String extraKey,
                                                String extraValue) {
        this.serviceName = serviceName;
        this.extraKey = extraKey;
        this.extraValue = extraValue;
    }
}
