/*
 * Runs FalconManager's static lifecycle under Robolectric: init, an event listener, setting an
 * effect, and face detection. Each test records dispatched events as level:code strings and
 * compares the whole list, so both the order and the number of events are checked. FalconManager
 * keeps its state in static fields. reset therefore releases it and nulls effectState and
 * resourceStorage before every test, so no effect carries over from an earlier test.
 */
package com.uc.falcon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.uc.falcon.base.EventSink;
import com.uc.falcon.base.model.DetectResult;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The effects engine from init to an effect that needs faces, behind the refused licence. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FalconManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<String> events = new ArrayList<>();

    @Before
    public void reset() {
        FalconManager.release();
        FalconManager.effectState = null;
        FalconManager.resourceStorage = null;
    }

    public static String writeEffect(File dir, String elements) throws IOException {
        dir.mkdirs();
        new File(dir, "mask.png").createNewFile();
        try (FileWriter w = new FileWriter(new File(dir, "falcon.json"))) {
            w.write("{\"head\":{\"title\":\"t\",\"versionCode\":104},\"body\":{\"scenes\":[{\"start\":0,"
                    + "\"elements\":[" + elements + "]}]}}");
        }
        return "file://" + dir.getAbsolutePath();
    }

    @Test
    public void licenceRefusedSoAFaceEffectDetectsNoFaces() throws IOException {
        int init = FalconManager.init(RuntimeEnvironment.getApplication());
        // The listener is attached after init returns, so the recorded list starts with what
        // follows init.
        FalconManager.setEventListener(new EventSink() {
            @Override
            public void dispatch(int level, int code, String msg, Object extra) {
                events.add(level + ":" + code);
            }
        });
        // init returns -1, yet setEffect below still activates the effect.
        assertEquals(-1, init);

        String dir = writeEffect(folder.newFolder("mask"), "{\"type\":\"faceMask\",\"src\":\"mask.png\"}");
        FalconManager.setEffect(dir);
        assertTrue(FalconManager.getEffectState().isActive());

        // The frame is 4 by 4 pixels in 16 zero bytes. No faces are found, and this call produces
        // the second recorded event.
        DetectResult result = FalconManager.detectFaces(new byte[16], 4, 4, 0);
        assertEquals(0, result.faceCount);
        assertEquals("[4097:0, 8193:-218103807]", events.toString());
    }

    @Test
    public void bundledScreenStickerLoadsWithDetectionOff() {
        FalconManager.init(RuntimeEnvironment.getApplication());
        FalconManager.setEventListener(new EventSink() {
            @Override
            public void dispatch(int level, int code, String msg, Object extra) {
                events.add(level + ":" + code);
            }
        });
        FalconManager.setEffect("assets://st-res/smile");
        assertFalse(FalconManager.getEffectState().isActive());
        assertEquals("[4097:0]", events.toString());
    }
}
