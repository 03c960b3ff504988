package com.uc.vadda.common;

import com.uc.vadda.JobHost;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServers;

/** J10: events wait in a batch file until it holds eleven; then the batch goes encrypted to /v1/log, and its file is dropped once the server has taken it. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void fullBatchIsPostedAndDroppedWhenTheServerTakesIt() throws Exception {
        try (StubServers servers = JobHost.startServers()) {
            File logDir = new File(AppConfig.readValue("gPathLog"));
            Analytics analytics = Analytics.getInstance();
            analytics.initSink();
            // the app's own log files may share the folder
            List<File> before = Arrays.asList(logDir.listFiles());
            analytics.logEvent("menu", "entry", "feedback");
            JobHost.waitFor(() -> logDir.listFiles(f -> !before.contains(f)).length > 0);
            File batch = logDir.listFiles(f -> !before.contains(f))[0];
            for (int i = 0; i < 10; i++) {
                analytics.logEvent("menu", "entry", "feedback", "n", i);
            }
            JobHost.waitFor(() -> !batch.exists());
        }
    }
}
