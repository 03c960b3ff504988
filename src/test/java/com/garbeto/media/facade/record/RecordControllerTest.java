package com.garbeto.media.facade.record;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/** J33: a take is refused with the recorder's codes: 6 with no room for it, 1 with no open camera. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RecordControllerTest {
    @Test
    public void refusesTakesWithoutStorageOrCamera() {
        final List<String> calls = new ArrayList<>();
        RecordController recorder = new RecordController(RuntimeEnvironment.getApplication());
        recorder.setDurationLimit(15000);
        recorder.setMinDuration(3000);
        recorder.setListener(new RecordCallback2() {
            public void onStart() { calls.add("start"); }
            public void onProgress(long mSecond) { calls.add("progress"); }
            public void onFinish(String path) { calls.add("finish"); }
            public void onStop(boolean hasData) { calls.add("stop"); }
            public void onMinDurationReached() { calls.add("min"); }
            public void onError(int error) { calls.add("error " + error); }
            public void onMaxDurationReached() { calls.add("max"); }
            public void onSegmentsCleared() { calls.add("cleared"); }
            public void onFailed(int error) { calls.add("failed " + error); }
        });
        recorder.startRecording();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        recorder.startRecording();
        ShadowLooper.idleMainLooper();
        assertEquals(false, recorder.isRecording());
        assertEquals("[error 6, error 1]", calls.toString());
    }
}
