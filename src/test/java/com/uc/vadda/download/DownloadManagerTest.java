/*
 * Serves fixed lyric bytes from a loopback HttpServer that always answers 200 with the full body.
 * It enqueues a SimpleDownloadTask on the download manager singleton, waits until the listener
 * reports, and checks both the success and the exact file contents. Two cases share
 * downloadsTheWholeFile: a plain fetch, and one where a partial .tmp file already sits beside the
 * target, so the whole-file answer must overwrite it rather than extend it.
 */
package com.uc.vadda.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;
import com.uc.vadda.ServerHost;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The simple download manager fetches a file into its path and reports success on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    @Test
    public void fetchesAFileAndReportsSuccess() throws Exception {
        downloadsTheWholeFile("song.lrc", null);
    }

    /** A server without ranges answers a resumed download with the whole file, which replaces the partial bytes. */
    @Test
    public void wholeFileAnswerToAResumeReplacesThePartialBytes() throws Exception {
        // an earlier run stopped after the first line
        downloadsTheWholeFile("resumed.lrc", "[00:01.00]first line\n");
    }

    /** Downloads a file that a loopback server answers whole with 200, after writing earlier bytes to its .tmp when given. */
    private static void downloadsTheWholeFile(String name, String earlier) throws Exception {
        final byte[] lyrics = "[00:01.00]first line\n[00:04.00]second line\n".getBytes(StandardCharsets.UTF_8);
        // Port 0 takes any free port; the URL below reads the chosen port back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song.lrc", ex -> {
            // Ignores any Range header and always sends 200 with the full length, which makes
            // every resume attempt receive the whole file.
            ex.sendResponseHeaders(200, lyrics.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(lyrics);
            }
        });
        server.start();
        try {
            // Registers 1000 blocks, all free and available, for the data directory, so a
            // free-space check made there sees room.
            ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
            File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
            if (earlier != null) {
                // The partial bytes go to the target path plus .tmp. They equal the first lyric
                // line, so an appended answer would leave that line twice, while the expected file
                // holds the lyrics once.
                Files.write(new File(target.getPath() + ".tmp").toPath(), earlier.getBytes(StandardCharsets.UTF_8));
            }
            // A one-element array lets the anonymous listener set a value that the waiting code
            // reads.
            final String[] result = {null};
            DownloadManager.getInstance().enqueue(new SimpleDownloadTask("http://"
                    + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort()
                    + "/song.lrc", target.getPath(), new SimpleDownloadTask.Listener() {
                        public void onProgress(long totalLength, long totalFinished) {
                        }

                        public void onSuccess(String info) {
                            result[0] = "done";
                        }

                        public void onFailed(String info) {
                            result[0] = info;
                        }
                    }));
            // Polls until either callback has set a value. onFailed stores its info, so a failure
            // shows up as the actual value in the assertion below.
            ServerHost.waitFor(() -> result[0] != null);
            assertEquals("done", result[0]);
            assertArrayEquals(lyrics, Files.readAllBytes(target.toPath()));
        } finally {
            server.stop(0);
        }
    }
}
