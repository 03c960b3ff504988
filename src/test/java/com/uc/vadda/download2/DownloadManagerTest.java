/*
 * Runs DownloadManager and OfflineDownloadTask against an in-process HTTP server on loopback.
 * /clip.mp4 answers each Range request with that slice of a 1000-byte pattern as a 206 and logs
 * every Range header; it can fail one chosen range once with 503. /slow.mp4 streams the whole file
 * in ten 100-byte writes with pauses between. download waits for the callback, asserts success and
 * returns the target file, so tests can compare its bytes and the logged ranges.
 */
package com.uc.vadda.download2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.uc.vadda.ServerHost;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The multi-part download manager fetches a file in ranged parts, retrying a failed part. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    private final byte[] file = new byte[1000];
    /**
     * Kept in arrival order and thread-safe, because the handler appends off the test thread.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<String>();
    /** A Range header that the server answers once with 503. */
    private volatile String failOnce;
    private HttpServer server;

    @Before
    public void serveFileInRanges() throws Exception {
        for (int i = 0; i < file.length; i++) {
            // The i / 256 term makes each 256-byte block differ, so a part written at the wrong
            // offset shows up as a mismatch.
            file[i] = (byte) (i * 7 + i / 256);
        }
        // Port 0 picks a free port, which the request URL reads back from getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/clip.mp4", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            if (range.equals(failOnce)) {
                // Cleared before replying, so only the first request for that range fails.
                failOnce = null;
                ex.sendResponseHeaders(503, -1);
                ex.close();
                return;
            }
            // A limit of -1 keeps a trailing empty string, so an open-ended "bytes=N-" yields an
            // empty end, read as the last byte.
            String[] r = range.substring("bytes=".length()).split("-", -1);
            int from = Integer.parseInt(r[0]);
            // The end is clamped to 999: "bytes=750-1000" sends 250 bytes, 750 through 999.
            int to = r[1].isEmpty() ? file.length - 1 : Math.min(file.length - 1, Integer.parseInt(r[1]));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
            ex.sendResponseHeaders(206, to - from + 1);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(file, from, to - from + 1);
            }
        });
        server.createContext("/slow.mp4", ex -> {
            // A length of 0 makes the server use chunked transfer, so the client gets no content
            // length up front.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < 10; i++) {
                    out.write(file, i * 100, 100);
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private File download(String name) throws Exception {
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // Registers space for the cache directory so StatFs queries on it report room for the
        // file.
        ShadowStatFs.registerStats(target.getParentFile(), 1000, 1000, 1000);
        // One-slot array through which the callback hands its outcome to the waiting test.
        final Object[] result = {null};
        DownloadManager.getInstance().download("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + "/clip.mp4", target.getPath(), new DownloadManager.DownloadCallback() {
                    public void onSuccess() {
                        result[0] = "done";
                    }

                    public void onError(DownloadException e) {
                        result[0] = e;
                    }

                    public void onProgress(long progress, long size) {
                    }

                    public void onCancel() {
                    }
                });
        ServerHost.waitFor(() -> result[0] != null);
        // On failure the assertion shows the DownloadException stored in place of "done".
        assertEquals("done", result[0]);
        return target;
    }

    @Test
    public void fetchesTheFileInFourRangedParts() throws Exception {
        File target = download("parts.mp4");
        assertArrayEquals(file, Files.readAllBytes(target.toPath()));
        // the whole length, a probe of the middle, then four parts that overlap by a byte
        assertEquals(6, ranges.size());
        // Each part ends where the next begins, and the last end of 1000 is one past the final
        // byte, clamped by the server.
        assertTrue(ranges.containsAll(Arrays.asList("bytes=0-250", "bytes=250-500", "bytes=500-750", "bytes=750-1000")));
    }

    @Test
    public void aPartThatFailsIsFetchedAgain() throws Exception {
        failOnce = "bytes=500-750";
        File target = download("retried.mp4");
        assertArrayEquals(file, Files.readAllBytes(target.toPath()));
        // only that part is asked for again, not the whole file
        assertEquals(7, ranges.size());
        assertEquals(2, Collections.frequency(ranges, "bytes=500-750"));
    }

    @Test
    public void aSteadyPartDownloadReportsProgress() throws Exception {
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "steady.mp4");
        ShadowStatFs.registerStats(target.getParentFile(), 1000, 1000, 1000);
        // The task runs directly on the test thread, and the assertions after run() rely on it
        // having finished.
        OfflineDownloadTask task = new OfflineDownloadTask(1, "http://" + InetAddress.getLoopbackAddress().getHostAddress()
                + ":" + server.getAddress().getPort() + "/slow.mp4", target.getPath(), new DefaultNetwork.RequestParams());
        final List<String> events = new CopyOnWriteArrayList<String>();
        task.setListener(new OfflineDownloadTask.OfflineTaskListener() {
            public void onSuccess(OfflineDownloadTask t) {
                events.add("success");
            }

            public void onError(OfflineDownloadTask t, DownloadException e) {
                events.add("error");
            }

            public void onQuit(OfflineDownloadTask t) {
                events.add("quit");
            }

            public void onProgress(OfflineDownloadTask t) {
                events.add("progress");
            }
        });
        // a read comes every 100 ms for about a second
        task.run();
        // Success must be the last event, with progress reported before it.
        assertEquals("success", events.get(events.size() - 1));
        assertTrue(events.contains("progress"));
    }
}
