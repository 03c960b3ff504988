/*
 * Opens LFVideoCropActivity through NavigationUtils.openVideoCrop from a plain host Activity, the
 * way the album tab does, and builds the crop screen from the Intent that call starts. The video
 * is a 4096-byte file with no media tracks. Its duration comes from ShadowMediaMetadataRetriever,
 * so only the duration decides whether the screen refuses it. A long video is then confirmed, and
 * the expected failure is the missing-track toast, which shows the range got past the time check.
 */
package com.uc.vadda.ui.ugc.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import com.uc.vadda.R;
import com.uc.vadda.manager.NavigationUtils;
import com.uc.vadda.ui.ugc.StandIns;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The crop screen, opened as the album tab opens it. */
@RunWith(RobolectricTestRunner.class)
public class VideoCropTest {

    private static ActivityController<LFVideoCropActivity> open(String name, String duration) throws Exception {
        File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // The file only has to exist; its duration is taken from the registered metadata, not from
        // its bytes.
        Files.write(video.toPath(), new byte[4096]);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video.getPath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
        ActivityController<Activity> from = Robolectric.buildActivity(Activity.class).setup();
        Activity album = from.get();
        NavigationUtils.openVideoCrop(album, video.getPath(), 3, "", "album");
        // The host only supplies the starting Intent, so it is destroyed before the crop screen is
        // built from that Intent.
        Intent crop = shadowOf(album).getNextStartedActivity();
        from.pause().stop().destroy();
        return Robolectric.buildActivity(LFVideoCropActivity.class, crop).setup();
    }

    /**
     * A video shorter than 3 s is refused; a longer one goes to the encoder with its whole range in
     * microseconds, which passes the encoder's time check and stops only at the tracks this byte
     * file lacks (no codec here).
     */
    @Test
    public void shortVideoIsRefusedAndALongOnesRangeReachesTheEncoder() throws Exception {
        try (StandIns env = new StandIns()) {
            // A duration of "2000" ms is 2 s, under the 3 s minimum, so the screen finishes right
            // away with the too-short toast.
            ActivityController<LFVideoCropActivity> tooShort = open("short.mp4", "2000");
            assertTrue(tooShort.get().isFinishing());
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.ugc_album_select_too_short_tips),
                    ShadowToast.getTextOfLatestToast());
            tooShort.pause().stop().destroy();

            // Both storage roots get registered StatFs figures before the long video opens, so any
            // free-space query the crop path makes has an answer.
            ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
            ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
            // 10000 ms is 10 s, so the range sent to the encoder is 0 to 10,000,000 microseconds.
            ActivityController<LFVideoCropActivity> crop = open("long.mp4", "10000");
            assertFalse(crop.get().isFinishing());
            crop.get().findViewById(R.id.ugc_album_crop_confirm).performClick();
            // The no-track toast shows that the encoder was reached and failed only on the file's
            // missing tracks.
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.lf_ugc_album_crop_error_no_track),
                    ShadowToast.getTextOfLatestToast());
            crop.pause().stop().destroy();
        }
    }
}
