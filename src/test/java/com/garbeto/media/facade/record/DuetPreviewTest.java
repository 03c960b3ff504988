/*
 * Tests RenderCameraView's duet handling under Robolectric. A shadowed metadata retriever supplies
 * a readable source video. One test checks that openDuetVideo accepts only that video and only in
 * PK render mode. The other reaches the renderer's private player field and its MediaPlayer by
 * reflection, then waits for that player to reach the END state after the view is resumed.
 */
package com.garbeto.media.facade.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import com.garbeto.media.render.FrameRenderer;
import com.garbeto.media.render.PreviewRenderer;
import com.garbeto.media.render.VideoTexturePlayer;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The duet preview takes a readable source video and refuses others (the screen then closes). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DuetPreviewTest {
    /** A readable 720x1280 duet video. */
    private static String duetVideo() {
        String source = "/sdcard/duet.mp4";
        // Registers width, height and rotation for this path with the shadow retriever; paths that
        // were never registered have no metadata.
        DataSource dataSource = DataSource.toDataSource(source);
        ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "720");
        ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1280");
        ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        return source;
    }

    @Test
    public void pkPreviewOpensOnlyReadableDuetVideos() {
        String source = duetVideo();

        RenderCameraView view = new RenderCameraView(RuntimeEnvironment.getApplication());
        // Before the render type is set to PK, even the readable video is refused.
        assertFalse(view.openDuetVideo(source));
        view.setRenderType(FrameRenderer.RecordMode.PK);
        assertTrue(view.openDuetVideo(source));
        // An unregistered path is refused in PK mode.
        assertFalse(view.openDuetVideo("/sdcard/missing.mp4"));
    }

    /** The screen closes before the duet video ever prepared (no GL surface yet): its player is still released. */
    @Test
    public void closingBeforeTheDuetVideoPreparedReleasesItsPlayer() throws Exception {
        String source = duetVideo();
        RenderCameraView view = new RenderCameraView(RuntimeEnvironment.getApplication());
        view.setRenderType(FrameRenderer.RecordMode.PK);
        assertTrue(view.openDuetVideo(source));
        // The media player is two private fields deep, the renderer's player and then its
        // MediaPlayer, so both are read reflectively.
        Field field = PreviewRenderer.class.getDeclaredField("player");
        field.setAccessible(true);
        Object texturePlayer = field.get(view.getRenderer());
        field = VideoTexturePlayer.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        MediaPlayer player = (MediaPlayer) field.get(texturePlayer);

        view.onResume(); // what the duet recorder calls from its onDestroy
        // Polls up to 100 times, 20 ms apart (about 2 s), until the shadow player reports END.
        for (int i = 0; i < 100 && shadowOf(player).getState() != ShadowMediaPlayer.State.END; i++) {
            Thread.sleep(20);
        }
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
