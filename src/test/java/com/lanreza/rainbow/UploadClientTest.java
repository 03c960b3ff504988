package com.lanreza.rainbow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.lanreza.rainbow.bean.UploadMasterInfo;
import com.lanreza.rainbow.bean.UploadSlaverInfo;
import com.lanreza.rainbow.service.UploadFileService;
import com.lanreza.rainbow.upload.UploadTaskManager;
import com.lanreza.rainbow.util.Md5Utils;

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

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UploadClientTest {

    /** J45: UploadClient hands a task to UploadFileService, which uploads it in chunks to the upload stand-in and saves it. */
    @Test
    public void uploadsFileInChunksThroughService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubServers servers = StubServers.start();
        try {
            UploadConfig.getInstance().init(app, false);
            UploadConfig.getInstance().setAppKey(servers.apiUrl() + "/v2/ugc/getuploadurl");
            UploadFileService service = Robolectric.buildService(UploadFileService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, UploadFileService.class), service.onBind(null));
            final List<String> events = new CopyOnWriteArrayList<>();
            UploadClient.getInstance().addListener(new UploadListener() {
                public void onUploadStart(UploadMasterInfo info) { events.add("token " + info.taskToken); }
                public void onUploadProgress(UploadMasterInfo info, long current, long total) { }
                public void onUploadSuccess(UploadMasterInfo info) { events.add("success"); }
                public void onUploadStopped(UploadMasterInfo info) { events.add("stopped"); }
                public void onUploadWarning(UploadMasterInfo info, String msg) { }
                public void onUploadFailed(UploadMasterInfo info, String error) { events.add("failed"); }
                public void onServiceConnectionChanged(boolean connected) { events.add("connected " + connected); }
            });
            UploadClient.connect();
            shadowOf(Looper.getMainLooper()).idle();

            byte[] data = new byte[1100000];
            new Random(7).nextBytes(data);
            File file = new File(app.getCacheDir(), "clip.mp4");
            FileOutputStream out = new FileOutputStream(file);
            out.write(data);
            out.close();
            UploadSlaverInfo slaver = new UploadSlaverInfo();
            slaver.filePath = file.getPath();
            slaver.fileName = "clip.mp4";
            slaver.mimeType = "video/mp4";
            slaver.fileSize = data.length;
            slaver.chunkNumber = UploadTaskManager.getSliceCount(data.length);
            slaver.fileMd5 = Md5Utils.md5(file);
            UploadMasterInfo info = new UploadMasterInfo();
            info.uploadFiles.put("clip.mp4", slaver);

            assertTrue(UploadClient.getInstance().addUploadTask(info) > 0);
            for (int i = 0; i < 400 && !events.contains("success") && !events.contains("failed"); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }

            assertTrue(events.toString(), events.contains("connected true"));
            assertTrue(events.toString(), events.get(1).startsWith("token "));
            assertTrue(events.toString(), events.contains("success"));
            assertEquals(3, slaver.uploadChunkToken.size());
        } finally {
            servers.close();
        }
    }
}
