/*
 * Serves a fixed byte array from a local HTTP server on a free port and runs FileDownloader
 * against it with different expected MD5 values, checking which listener callback fires and
 * whether the target file survives. The before method marks external storage mounted and starts
 * the server, and the after method stops it. download builds an UpgradeInfo aimed at that server
 * and blocks until either onFinished or onError has recorded a non-zero network value. The single
 * test runs three downloads in a fixed order, each relying on the file the previous one left
 * behind.
 */
package com.uc.vadda.stats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;
import com.uc.vadda.ServerHost;
import com.uc.vadda.util.MD5Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The update APK is kept only when its MD5 matches the one the server announced. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileDownloaderTest {

    /**
     * Body of every response; its length is also sent as the Content-Length and given to
     * UpgradeInfo.size.
     */
    private static final byte[] APK = "pretend apk bytes".getBytes(StandardCharsets.UTF_8);
    private HttpServer server;

    @Before
    public void serveApk() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, read back through getAddress() when building
        // the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            // A fixed length equal to APK.length, so the response ends after exactly these bytes.
            exchange.sendResponseHeaders(200, APK.length);
            OutputStream out = exchange.getResponseBody();
            out.write(APK);
            out.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private int[] download(String md5) throws Exception {
        UpgradeInfo info = new UpgradeInfo();
        info.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
        info.fileName = "app_2.0.apk";
        info.size = APK.length;
        info.md5 = md5;
        // Slot 0 takes the network value from onFinished and slot 1 from onError; an array lets
        // the anonymous listener write into it.
        final int[] result = {0, 0};
        new FileDownloader().download(info, new FileDownloader.DownloadListener() {
            @Override
            public void onProgress(int network, int progress) {
            }

            @Override
            public void onFinished(int network) {
                result[0] = network;
            }

            @Override
            public void onError(int network, Exception e, int progress) {
                result[1] = network;
            }
        });
        // Returns only once a callback has stored a non-zero value, so both callbacks must report
        // a non-zero network for the wait to end.
        ServerHost.waitFor(() -> result[0] != 0 || result[1] != 0);
        return result;
    }

    @Test
    public void matchingMd5KeepsTheFileAndAMismatchDropsIt() throws Exception {
        File target = new File(FileDownloader.downloadDir, "app_2.0.apk");
        // Removes any file from an earlier run, so the first download cannot take the reuse path.
        target.delete();
        String md5 = MD5Utils.md5(new String(APK, StandardCharsets.UTF_8));

        // A wrong MD5 gives {0, 1}: onError fired with 1, onFinished never ran, and the file is
        // gone.
        assertArrayEquals(new int[]{0, 1}, download("0123456789abcdef0123456789abcdef"));
        assertFalse(target.exists());

        // The matching MD5 gives {1, 0}, and the saved file holds exactly the served bytes.
        assertArrayEquals(new int[]{1, 0}, download(md5));
        assertArrayEquals(APK, Files.readAllBytes(target.toPath()));
        // A file already there with the right size and MD5 is reused without a download.
        assertEquals(2, download(md5)[0]);
    }
}
