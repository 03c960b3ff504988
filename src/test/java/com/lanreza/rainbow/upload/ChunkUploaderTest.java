package com.lanreza.rainbow.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanreza.rainbow.UploadTestServerAccess;
import com.lanreza.rainbow.bean.UploadChunkInfo;
import com.lanreza.rainbow.util.Md5Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChunkUploaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A chunk the server already holds part of resumes at the stored size, in slices, from the chunk's own range of the file. */
    @Test
    public void resumesChunkFromServerOffsetInSlices() throws Exception {
        byte[] data = new byte[3000];
        new Random(3).nextBytes(data);
        File file = tmp.newFile("v.mp4");
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        byte[] chunk = Arrays.copyOfRange(data, 1000, 2500);
        UploadTestServerAccess server = new UploadTestServerAccess();
        try {
            server.seed("v#1", Arrays.copyOf(chunk, 300));
            UploadChunkInfo info = new UploadChunkInfo();
            info.uploadUrl = server.url("/upload");
            info.uploadChunkToken = "v#1";
            info.filePath = file.getPath();
            info.mimeType = "video/mp4";
            info.chunkStartOffset = 1000;
            info.chunkFileSize = 1500;
            info.sliceSize = 512;
            info.chunkMD5 = Md5Utils.md5Range(file, 1000, 1500);
            final long[] done = {-1};
            ChunkUploader uploader = new ChunkUploader(info);
            uploader.setListener(new ChunkUploader.ChunkListener() {
                public void onStopped(UploadChunkInfo task) { }
                public void onPaused(UploadChunkInfo task, long sent) { done[0] = sent; }
                public void onProgress(UploadChunkInfo task, long total, long uploaded) { }
                public void onFailed(UploadChunkInfo task, long sent) { done[0] = -2; }
            });
            uploader.run();

            assertEquals(UploadTestServerAccess.md5(chunk), info.chunkMD5);
            assertEquals(Arrays.asList("v#1@300+512", "v#1@812+512", "v#1@1324+176"), server.offsets());
            assertArrayEquals(chunk, server.stored("v#1"));
            assertEquals(true, done[0] >= 0);
            assertEquals(3, uploader.getState());
        } finally {
            server.stop();
        }
    }
}
