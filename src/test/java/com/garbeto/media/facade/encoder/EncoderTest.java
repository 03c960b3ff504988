/*
 * Checks that the encoder's prepare step refuses bad input with an error code before any encoding
 * starts: a zero size, a missing source, and a file with no tracks.
 */
package com.garbeto.media.facade.encoder;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Crop: the encoder refuses bad input before starting, with the codes the crop screen shows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EncoderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a fresh encoder for each case, sets size and paths before calling prepare, and
     * returns prepare's code; the output path is in the temporary folder.
     */
    private int prepare(int w, int h, String source) {
        Encoder encoder = EncoderFactory.create(RuntimeEnvironment.getApplication());
        encoder.setSize(w, h);
        encoder.setPaths(source, new File(folder.getRoot(), "out.mp4").getPath());
        return encoder.prepare();
    }

    @Test
    public void refusesEmptySizeMissingFileAndFileWithoutTracks() throws IOException {
        File notVideo = folder.newFile("note.mp4");
        try (FileOutputStream out = new FileOutputStream(notVideo)) {
            out.write("not a video".getBytes());
        }
        // The file exists but is not a video, so the 10003 result shows the size is checked before
        // the source is read.
        assertEquals(10003, prepare(0, 960, notVideo.getPath()));
        assertEquals(10001, prepare(540, 960, new File(folder.getRoot(), "gone.mp4").getPath()));
        assertEquals(10004, prepare(540, 960, notVideo.getPath()));
    }
}
