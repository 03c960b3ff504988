/*
 * Drives UploadClient end to end under Robolectric. The three upload tests start local servers
 * with StubServers.start() and point UploadConfig's upload-URL API at them. They then bind the
 * client to an in-process UploadFileService through connect and wait with ServerHost.waitFor until
 * a terminal event is logged. connect returns the event list its listener fills, a log of "token
 * …", "success", "failed", "stopped" and "connected …" strings. newTask writes a file into the
 * cache directory and wraps it in an UploadMasterInfo holding one UploadSlaverInfo. The last test
 * swaps UploadTaskManager's static instance to check where the task list is written, and restores
 * it afterwards.
 */
package com.lanreza.rainbow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.lanreza.rainbow.bean.UploadMasterInfo;
import com.lanreza.rainbow.bean.UploadSlaverInfo;
import com.lanreza.rainbow.service.ConnectChangedReceiver;
import com.lanreza.rainbow.service.UploadFileService;
import com.lanreza.rainbow.upload.UploadTaskManager;
import com.lanreza.rainbow.util.Md5Utils;
import com.uc.vadda.ServerHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import stubserver.StubServers;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UploadClientTest {

    /** UploadClient hands a task to UploadFileService, which uploads it in chunks to the upload stand-in and saves it. */
    @Test
    public void uploadsFileInChunksThroughService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubServers servers = StubServers.start();
        try {
            // UploadConfig is a process-wide singleton, so each test sets its own URL instead of
            // inheriting one from an earlier test.
            UploadConfig.getInstance().init(app, false);
            UploadConfig.getInstance().setUploadUrlApi(servers.apiUrl() + "/v2/ugc/getuploadurl");
            List<String> events = connect(app);
            // 1,100,000 bytes is sliced by UploadTaskManager.getSliceCount; the chunk-token
            // assertion below expects three slices.
            UploadMasterInfo info = newTask(app, "clip.mp4", 1100000);
            UploadSlaverInfo slaver = info.uploadFiles.get("clip.mp4");

            // A positive return is taken as the task being accepted.
            assertTrue(UploadClient.getInstance().addUploadTask(info) > 0);
            // The upload runs asynchronously; waiting on either terminal event lets a failed
            // upload end the wait as well as a successful one.
            ServerHost.waitFor(() -> events.contains("success") || events.contains("failed"));

            // The next-to-last event must be the start report carrying the task token, so
            // onUploadStart comes right before success with nothing between them.
            assertTrue(events.toString(), events.get(events.size() - 2).startsWith("token "));
            assertTrue(events.toString(), events.contains("success"));
            // One chunk token is kept per uploaded slice, three for this file.
            assertEquals(3, slaver.uploadChunkToken.size());
        } finally {
            servers.close();
        }
    }

    /** Progress counts the bytes sent so far, so the first report of a three-chunk file is below one chunk. */
    @Test
    public void progressCountsTheBytesSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubServers servers = StubServers.start();
        try {
            UploadConfig.getInstance().init(app, false);
            UploadConfig.getInstance().setUploadUrlApi(servers.apiUrl() + "/v2/ugc/getuploadurl");
            List<String> events = connect(app);
            // CopyOnWriteArrayList lets callbacks append from another thread while the test reads
            // the list.
            final List<long[]> progress = new CopyOnWriteArrayList<>();
            UploadClient.getInstance().addListener(new UploadListener() {
                public void onUploadStart(UploadMasterInfo info) { }
                // the first number is the total, as UgcCoreImpl reads it
                public void onUploadProgress(UploadMasterInfo info, long total, long uploaded) {
                    progress.add(new long[] {total, uploaded});
                }
                public void onUploadSuccess(UploadMasterInfo info) { }
                public void onUploadStopped(UploadMasterInfo info) { }
                public void onUploadActionResult(UploadMasterInfo info, String msg) { }
                public void onUploadFailed(UploadMasterInfo info, String error) { }
                public void onServiceConnectionChanged(boolean connected) { }
            });

            assertTrue(UploadClient.getInstance().addUploadTask(newTask(app, "steps.mp4", 1100000)) > 0);
            ServerHost.waitFor(() -> events.contains("success") || events.contains("failed"));

            assertTrue(events.toString(), events.contains("success") && !progress.isEmpty());
            // The first report gives the file size as total, and uploaded is under 366,666
            // (1,100,000 / 3 in integer division), so progress is not reported only in whole
            // chunks.
            assertEquals(1100000, progress.get(0)[0]);
            assertTrue(String.valueOf(progress.get(0)[1]), progress.get(0)[1] < 1100000 / 3);
        } finally {
            servers.close();
        }
    }

    /**
     * A task that failed for want of a server, which the app's checker takes for no
     * network while Wi-Fi stays on, is started again by the next Wi-Fi broadcast once the server is
     * back, and then succeeds.
     */
    @Test
    public void failedTaskRestartsWhenNetworkReturns() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubServers servers = StubServers.start();
        // One-element array so the checker lambda reads a flag the test flips later.
        final boolean[] serverUp = {false};
        // lastNetworkType is static, so it is saved here and put back in finally.
        int network = ConnectChangedReceiver.lastNetworkType;
        try {
            UploadConfig.getInstance().init(app, false);
            // Nothing normally listens on port 1 of the loopback address, so the first attempt
            // fails.
            UploadConfig.getInstance().setUploadUrlApi("http://127.0.0.1:1/v2/ugc/getuploadurl");
            // as the app's checker, which probes the upload server
            UploadConfig.getInstance().setChecker(() -> serverUp[0]);
            List<String> events = connect(app);
            // A Wi-Fi broadcast before the task means the receiver has already recorded Wi-Fi; the
            // later broadcast repeats the same type.
            ServerHost.connect(ConnectivityManager.TYPE_WIFI, 0);

            assertTrue(UploadClient.getInstance().addUploadTask(newTask(app, "retry.mp4", 300000)) > 0);
            ServerHost.waitFor(() -> events.contains("failed"));
            assertTrue(events.toString(), events.contains("failed") && !events.contains("success"));

            // Order matters: the checker and URL are switched to the live server before the
            // broadcast, so the restart it triggers can succeed.
            serverUp[0] = true;
            UploadConfig.getInstance().setUploadUrlApi(servers.apiUrl() + "/v2/ugc/getuploadurl");
            ServerHost.connect(ConnectivityManager.TYPE_WIFI, 0);
            ServerHost.waitFor(() -> events.contains("success"));
            assertTrue(events.toString(), events.contains("success"));
        } finally {
            // Clears the checker so it does not carry over to other tests through the singleton.
            UploadConfig.getInstance().setChecker(null);
            ConnectChangedReceiver.lastNetworkType = network;
            servers.close();
        }
    }

    /** With shared storage mounted, as on most devices, the task list (it holds the upload ticket) is saved in the app's own files. */
    @Test
    public void taskListIsSavedInAppFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Saved so the finally block can restore the manager this test replaces.
        Object manager = ReflectionHelpers.getStaticField(UploadTaskManager.class, "instance");
        String state = Environment.getExternalStorageState();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            Robolectric.buildService(UploadFileService.class).create().destroy();
            // With the static instance cleared, the next getInstance call does not return the
            // saved manager and builds one under the mounted state.
            ReflectionHelpers.setStaticField(UploadTaskManager.class, "instance", null);
            // After this delete of a blank task, the task-list directory is expected under the
            // app's files dir and not on shared storage.
            UploadTaskManager.getInstance().deleteUploadTask(new UploadMasterInfo(), false);

            assertFalse(new File(Environment.getExternalStorageDirectory(), "nemo/upload").exists());
            assertTrue(new File(app.getFilesDir(), "nemo/upload").exists());
        } finally {
            ReflectionHelpers.setStaticField(UploadTaskManager.class, "instance", manager);
            ShadowEnvironment.setExternalStorageState(state);
        }
    }

    /**
     * Creates the service and registers its binder with the shadow application, so binding to that
     * component gets it. It then adds a listener that turns each callback into a string event and
     * calls UploadClient.connect. Finally it idles the main looper so the bind and any posted
     * connection callback run before the list is returned.
     */
    private static List<String> connect(Application app) {
        UploadFileService service = Robolectric.buildService(UploadFileService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, UploadFileService.class), service.onBind(null));
        final List<String> events = new CopyOnWriteArrayList<>();
        UploadClient.getInstance().addListener(new UploadListener() {
            // The start event carries the task token so the first test can see one was assigned
            // before success.
            public void onUploadStart(UploadMasterInfo info) { events.add("token " + info.taskToken); }
            public void onUploadProgress(UploadMasterInfo info, long current, long total) { }
            public void onUploadSuccess(UploadMasterInfo info) { events.add("success"); }
            public void onUploadStopped(UploadMasterInfo info) { events.add("stopped"); }
            public void onUploadActionResult(UploadMasterInfo info, String msg) { }
            public void onUploadFailed(UploadMasterInfo info, String error) { events.add("failed"); }
            public void onServiceConnectionChanged(boolean connected) { events.add("connected " + connected); }
        });
        UploadClient.connect();
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }

    /**
     * Random is seeded with size, so the same size always yields the same bytes; chunkNumber and
     * fileMd5 are computed from those bytes with the app's own helpers.
     */
    private static UploadMasterInfo newTask(Application app, String name, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        File file = new File(app.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        UploadSlaverInfo slaver = new UploadSlaverInfo();
        slaver.filePath = file.getPath();
        slaver.fileName = name;
        slaver.mimeType = "video/mp4";
        slaver.fileSize = data.length;
        slaver.chunkNumber = UploadTaskManager.getSliceCount(data.length);
        slaver.fileMd5 = Md5Utils.md5(file);
        UploadMasterInfo info = new UploadMasterInfo();
        info.uploadFiles.put(name, slaver);
        return info;
    }
}
