/*
 * Tests resuming one chunk of a chunked upload against the StubServers upload endpoint. The test
 * asks the server for upload tokens for a 3000-byte file in two chunks and keeps the token for the
 * second chunk. It then runs one ChunkUploader that stops itself from its progress callback after
 * a single 512-byte slice. A second uploader with the same token and chunk range runs on its own
 * thread, and its progress list shows where it picked up. Both sessions are built by upload from
 * identical UploadChunkInfo values, so the stop flag is the only difference between them.
 */
package com.lanreza.rainbow.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.lanreza.rainbow.bean.UploadChunkInfo;
import com.lanreza.rainbow.http.HttpClient;
import com.lanreza.rainbow.http.RequestParams;
import com.lanreza.rainbow.util.Md5Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChunkUploaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A chunk stopped after its first slice resumes in a new session at the size the upload server
     * holds, in slices read from the chunk's own range of the file, until the server confirms its MD5.
     */
    @Test
    public void stoppedChunkResumesFromTheServersSizeInSlices() throws Exception {
        byte[] data = new byte[3000];
        // A fixed seed makes the file's bytes, and so its MD5s, the same on every run.
        new Random(3).nextBytes(data);
        File file = tmp.newFile("v.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        // The servers are closed in the finally block. Both the token request and the uploaders
        // use the upload URL they hand out.
        StubServers servers = StubServers.start();
        try {
            // the master task's step: one token per chunk of the file
            RequestParams params = new RequestParams();
            params.putParam("method", "getuploadtoken");
            // The detail parameter is a Base64 JSON array describing the file. NO_WRAP keeps the
            // encoding on a single line, so the form value has no line breaks.
            params.putParam("detail", Base64.encodeToString(new JSONArray().put(new JSONObject().put("name", "v.mp4")
                    .put("chunk_num", 2).put("filesize", 3000).put("md5", Md5Utils.md5(file))).toString().getBytes(), Base64.NO_WRAP));
            // getString(1) takes the second entry of upload_file_token, which belongs to the
            // file's second chunk. That is the chunk at offset 1500 that upload configures.
            String token = new JSONObject(HttpClient.getInstance().postForm(servers.uploadUrl(), params)).getJSONObject("data")
                    .getJSONArray("detail").getJSONObject(0).getJSONArray("upload_file_token").getString(1);

            final List<Long> progress = new ArrayList<Long>();
            ChunkUploader first = upload(servers, file, token, progress, true);
            first.run();
            // The first session reaches state 2 with exactly one slice, 512 bytes, recorded as
            // uploaded.
            assertEquals(2, first.getState());
            assertEquals(512, first.getTaskInfo().uploadedLength);

            // The listener shares this list, so clearing it leaves only the second session's
            // progress values.
            progress.clear();
            ChunkUploader second = upload(servers, file, token, progress, false);
            // a session that never gets the server's confirmation is stopped, and fails below
            Thread session = new Thread(second);
            session.start();
            // The join is capped at ten seconds so the test cannot hang. The stop that follows
            // ends a session that is still waiting.
            session.join(10000);
            second.requestStop(true);
            assertEquals(3, second.getState());
            // uploadedLength reaches the whole chunk, 1500 bytes, even though the session ends in
            // state 3.
            assertEquals(1500, second.getTaskInfo().uploadedLength);
            // nothing of the 512 bytes the server kept is sent again
            assertTrue(progress.toString(), progress.get(0) > 512 && progress.get(progress.size() - 1) == 1500);
        } finally {
            servers.close();
        }
    }

    /** A session for the file's second chunk (bytes 1500 to 3000); the first stops after one slice. */
    private static ChunkUploader upload(StubServers servers, File file, String token, final List<Long> progress,
            final boolean stop) throws Exception {
        UploadChunkInfo info = new UploadChunkInfo();
        info.uploadUrl = servers.uploadUrl();
        info.uploadChunkToken = token;
        info.filePath = file.getPath();
        info.mimeType = "video/mp4";
        // Offset 1500 and size 1500 select the second half of the file. chunkMD5 is computed over
        // exactly that range.
        info.chunkStartOffset = 1500;
        info.chunkFileSize = 1500;
        // With 512-byte slices, the 1500-byte chunk goes up as 512, 512 and 476 bytes. Resuming
        // from 512 leaves 988 bytes, which is two slices.
        info.sliceSize = 512;
        info.chunkMD5 = Md5Utils.md5Range(file, 1500, 1500);
        final ChunkUploader uploader = new ChunkUploader(info);
        // The listener captures uploader, which is why uploader is final. When stop is set, the
        // first onProgress call issues requestStop(false), so that session sends only one slice.
        uploader.setListener(new ChunkUploader.ChunkListener() {
            public void onStopped(UploadChunkInfo task) { }
            public void onSuccess(UploadChunkInfo task, long sent) { }
            public void onProgress(UploadChunkInfo task, long total, long uploaded) {
                progress.add(uploaded);
                if (stop) {
                    uploader.requestStop(false);
                }
            }
            public void onFailed(UploadChunkInfo task, long sent) { }
        });
        return uploader;
    }
}
