package com.uc.vadda.ui.ugc.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.garbeto.media.facade.record.RecordConfig;
import com.garbeto.media.shortvideo.record.RecordManager;
import com.uc.falcon.FalconManager;
import com.uc.falcon.FalconManagerTest;
import com.uc.vadda.R;
import com.uc.vadda.core.ugc.ConnectivityReceiver;
import com.uc.vadda.ui.ugc.StandIns;
import com.uc.vadda.ui.ugc.paster.PasterPage;
import com.uc.vadda.ui.ugc.paster.PasterPaths;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class RecordStickerTest {

    /**
     * The record screen's sticker panel lists the stand-in's stickers; a tapped one is
     * downloaded, unpacked and set as the effect; with a face sticker each camera frame goes to
     * face detection. The filter and sticker panels lie over the screen.
     */
    @Test
    public void downloadsATappedStickerAndSetsItAsTheEffect() throws Exception {
        try (StandIns env = new StandIns()) {
            File overlay = new File(PasterPaths.getOverlayDirectory());
            ShadowStatFs.registerStats(overlay, 1000, 1000, 1000);
            ActivityController<VideoRecordActivity> screen = Robolectric.buildActivity(VideoRecordActivity.class).setup();
            final List<String> effects = new ArrayList<>();
            FalconManager.setEventListener((level, code, msg, extra) -> effects.add(level + ":" + code + ":" + extra));
            // the panel asked for the 3D sticker list when the screen was built
            StandIns.await(() -> new File(screen.get().getFilesDir(), "paster_3d_cache").exists());

            View speed = screen.get().findViewById(R.id.record_speed);
            int[] before = new int[2];
            speed.getLocationInWindow(before);
            screen.get().findViewById(R.id.record_filter).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            int[] filtering = new int[2];
            speed.getLocationInWindow(filtering);
            assertEquals(before[1], filtering[1]);
            screen.get().findViewById(R.id.record_sticker).performClick();
            final GridView grid = screen.get().findViewById(R.id.ugc_edit_paster_list);
            // no sticker, the five defaults, then the server's
            StandIns.await(() -> grid.getChildCount() == 7);
            // the panel lies over the screen; the speed row stays where it was
            int[] after = new int[2];
            speed.getLocationInWindow(after);
            assertEquals(before[1], after[1]);
            grid.getChildAt(6).performClick();
            StandIns.await(() -> !effects.isEmpty());

            assertEquals("[4097:0:file://" + overlay.getPath() + "/hearts]", effects.toString());
            assertTrue(new File(overlay, "hearts/hearts.png").isFile());
            // a face sticker: the camera's frame is handed to detection, which the refused licence stops
            FalconManager.setEffect(FalconManagerTest.writeEffect(new File(overlay, "mask"), "{\"type\":\"faceMask\",\"src\":\"mask.png\"}"));
            RecordManager.getInstance().dispatchFrame(new byte[16], 4, 4, RecordConfig.CameraFacing.FRONT);
            assertEquals("8193:-218103807:null", effects.get(effects.size() - 1));
            screen.pause().stop().destroy();
        }
    }

    /** The sticker panel's page listens for connectivity while the screen lives, and no longer. */
    @Test
    public void theStickerPageStopsListeningWhenTheScreenIsDestroyed() throws Exception {
        try (StandIns env = new StandIns()) {
            Robolectric.buildActivity(VideoRecordActivity.class).setup().pause().stop().destroy();
            Field listeners = ConnectivityReceiver.class.getDeclaredField("listeners");
            listeners.setAccessible(true);
            for (Object listener : (Set<?>) listeners.get(ConnectivityReceiver.getInstance())) {
                assertFalse(listener instanceof PasterPage);
            }
        }
    }
}
