/*
 * Checks that a duet cover is taken from the picked frame, passed through a colour lookup image
 * and written to disk. The shadow retriever gets a duration and one solid frame at 3,000 ms. The
 * test builds a lookup that inverts colours, and the returned bitmap must show each channel
 * inverted.
 */
package com.garbeto.media.facade.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Cover: the saved cover is the picked frame with the filter's colours, for a duet too. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FrameUtilsTest {

    @Test
    public void duetCoverTakesThePickedFrameThroughTheFilter() {
        String video = "/sdcard/duet.mp4";
        // The duration and the frame are keyed by the same data source that makeFrame opens for
        // this path.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        Bitmap frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(100, 150, 200));
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(video), 3000 * 1000L, frame);
        // a lookup of 8x8 tiles that inverts every colour
        Bitmap lookup = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 512; y++) {
            for (int x = 0; x < 512; x++) {
                // In each 64-pixel tile, x%64 picks the red level and y%64 the green level; the
                // tile's row-major index among the 8x8 tiles picks blue, giving 64 levels over 0
                // to 255.
                int blue = (y / 64 * 8 + x / 64) * 255 / 63;
                lookup.setPixel(x, y, Color.rgb(255 - x % 64 * 255 / 63, 255 - y % 64 * 255 / 63, 255 - blue));
            }
        }
        File cover = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cover.jpg");

        Bitmap result = FrameUtils.makeFrame(video, cover.getPath(), 3000, null, lookup, true);

        int c = result.getPixel(1, 1);
        // 255 minus 100, 150 and 200 gives 155, 105 and 55; the tolerance of 2 covers rounding to
        // 64 levels per channel.
        assertEquals(155, Color.red(c), 2);
        assertEquals(105, Color.green(c), 2);
        assertEquals(55, Color.blue(c), 2);
        assertTrue(cover.length() > 0);
    }
}
