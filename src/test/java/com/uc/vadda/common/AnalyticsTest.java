/*
 * Runs Analytics end to end against StubServers started through ServerHost, so AppConfig points
 * the app at them. The test empties the log folder and sends one event, then waits for a batch
 * file to appear. It then sends ten more events and waits for that same file to disappear.
 * try-with-resources closes the servers when the test ends.
 */
package com.uc.vadda.common;

import com.uc.vadda.ServerHost;

import java.io.File;
import java.io.FileFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServers;

/** Events wait in a batch file until it holds eleven; then the batch goes encrypted to /v1/log, and its file is dropped once the server has taken it. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void fullBatchIsPostedAndDroppedWhenTheServerTakesIt() throws Exception {
        try (StubServers servers = ServerHost.startServers()) {
            File logDir = new File(AppConfig.readValue("gPathLog"));
            // the folder outlives a test (AppConfig keeps the first test's files dir): earlier tests' batches would go first
            for (File old : logDir.listFiles()) {
                old.delete();
            }
            Analytics analytics = Analytics.getInstance();
            analytics.initSink();
            // the batch files are named by their creation time; the app's own log (vlog) may come to share the folder
            FileFilter batches = f -> f.getName().matches("\\d+");
            analytics.logEvent("menu", "entry", "feedback");
            ServerHost.waitFor(() -> logDir.listFiles(batches).length > 0);
            // The File is kept so the final wait watches this exact batch rather than any newer
            // one.
            File batch = logDir.listFiles(batches)[0];
            // One event plus these ten brings the batch to eleven.
            for (int i = 0; i < 10; i++) {
                analytics.logEvent("menu", "entry", "feedback", "n", i);
            }
            ServerHost.waitFor(() -> !batch.exists());
        }
    }
}
