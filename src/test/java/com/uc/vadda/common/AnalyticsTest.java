package com.uc.vadda.common;

import com.uc.vadda.JobHost;

import java.io.File;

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
            analytics.logEvent("menu", "entry", "feedback");
            JobHost.waitFor(() -> logDir.listFiles(File::isFile).length > 0);
            File batch = logDir.listFiles(File::isFile)[0];
            for (int i = 0; i < 10; i++) {
                analytics.logEvent("menu", "entry", "feedback", "n", i);
            }
            JobHost.waitFor(() -> !batch.exists());
        }
    }
}
