// Stand-in for the native keep-alive daemon (com.daemon.service.DaemonImpl), a native program
// that restarts a service after its process dies. No native daemon runs here, and the app's
// process never dies under its host, so there is nothing to keep alive.
package com.daemon.service;

import android.content.Context;

public class DaemonImpl {

    private static final DaemonImpl instance = new DaemonImpl();

    public static DaemonImpl getInstance() {
        return instance;
    }

    public synchronized void startDaemonService(Context context, String serviceName, String extraKey,
                                                String extraValue) {
    }
}
