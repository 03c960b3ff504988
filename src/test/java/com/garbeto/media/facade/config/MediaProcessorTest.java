/*
 * Checks MediaProcessor export under Robolectric through the callback log and the output file.
 * callback() records each Callback2 call in calls, so a test compares the whole sequence as one
 * string. The first test expects a plain edit to copy the source and append a udta box that holds
 * a Base64 JSON description from MetaDataBuilder; the second expects a missing source to end in a
 * single error.
 */
package com.garbeto.media.facade.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.garbeto.media.facade.MetaDataBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Export: an edit without effects keeps the video and writes the edit description into it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MediaProcessorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<String> calls = new ArrayList<>();

    private MediaProcessor.Callback2 callback() {
        return new MediaProcessor.Callback2() {
            public void onStart() { calls.add("start"); }
            public void onProgress(int step) { calls.add("progress"); }
            public void onComplete(String output) { calls.add("complete " + new File(output).getName()); }
            public void onError() { calls.add("error"); }
            public void onCancel() { calls.add("cancel"); }
        };
    }

    @Test
    public void plainEditCopiesVideoWithDescriptionBox() throws IOException {
        // An 8-byte MP4 box whose size field is 8 and whose type is free, a minimal input.
        byte[] video = {0, 0, 0, 8, 'f', 'r', 'e', 'e'};
        File in = folder.newFile("in.mp4");
        try (FileOutputStream out = new FileOutputStream(in)) {
            out.write(video);
        }
        File out = new File(folder.getRoot(), "out.mp4");
        // The builder is a shared singleton, so it is reset before the entry is put.
        MetaDataBuilder.getInstance().reset();
        MetaDataBuilder.getInstance().putNested("base", "srf-sup", "1");

        MediaProcessor processor = new MediaProcessor(RuntimeEnvironment.getApplication());
        processor.setCallback(callback());
        processor.setSourcePath(in.getPath());
        processor.setOutputPath(out.getPath());
        // The file is read right after start returns, so the test needs start to finish the export
        // synchronously.
        processor.start();

        byte[] written = Files.readAllBytes(out.toPath());
        assertArrayEquals(video, Arrays.copyOf(written, video.length));
        // Layout after the copied bytes: the appended box's size, "udta", a 4-byte field not
        // checked, "desc" at offset 12, then Base64 text from offset 16 to the end.
        ByteBuffer box = ByteBuffer.wrap(written, video.length, written.length - video.length);
        assertEquals(written.length - video.length, box.getInt());
        assertEquals("udta", new String(written, video.length + 4, 4));
        assertEquals("desc", new String(written, video.length + 12, 4));
        String description = new String(Base64.decode(
                new String(written, video.length + 16, written.length - video.length - 16), Base64.DEFAULT));
        assertEquals("{\"base\":{\"srf-sup\":\"1\"}}", description);
        // Only complete is logged, so this export calls neither onStart nor onProgress.
        assertEquals("[complete out.mp4]", calls.toString());
    }

    @Test
    public void missingSourceReportsError() {
        MediaProcessor processor = new MediaProcessor(RuntimeEnvironment.getApplication());
        processor.setCallback(callback());
        // Neither a source nor an output path is set.
        processor.start();
        assertEquals("[error]", calls.toString());
    }
}
