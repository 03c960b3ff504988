package com.uc.vadda;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.uc.vadda.common.AppConfig;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServers;

/** Test support for the jobs: the stand-in servers, the app pointed at them, waiting on replies. */
public final class JobHost {

    private JobHost() {
    }

    /** Starts the stand-in servers and points the app's settings at them. */
    public static StubServers startServers() throws Exception {
        StubServers servers = StubServers.start();
        for (Map.Entry<String, String> e : servers.appSettings().entrySet()) {
            AppConfig.writeValue(e.getKey(), e.getValue());
        }
        return servers;
    }

    /** Runs the main looper until the condition holds, letting network threads answer meanwhile. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out waiting");
    }
}
