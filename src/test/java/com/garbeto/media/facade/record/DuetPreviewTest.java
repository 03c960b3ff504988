/*
 * Checks that the camera view opens a duet source only in PK render mode, and only when the shadow
 * retriever knows the video's width, height and rotation.
 */
package com.garbeto.media.facade.record;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import com.garbeto.media.render.FrameRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The duet preview takes a readable source video and refuses others (the screen then closes). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DuetPreviewTest {
    @Test
    public void pkPreviewOpensOnlyReadableDuetVideos() {
        String source = "/sdcard/duet.mp4";
        DataSource dataSource = DataSource.toDataSource(source);
        // Only these three keys are registered for this path; the missing path gets no metadata,
        // so it cannot be read.
        ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "720");
        ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1280");
        ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");

        RenderCameraView view = new RenderCameraView(RuntimeEnvironment.getApplication());
        // The same readable video is refused while the render type is not yet PK.
        assertFalse(view.openDuetVideo(source));
        view.setRenderType(FrameRenderer.RecordMode.PK);
        assertTrue(view.openDuetVideo(source));
        // Even in PK mode, a path with no metadata is refused.
        assertFalse(view.openDuetVideo("/sdcard/missing.mp4"));
    }
}
