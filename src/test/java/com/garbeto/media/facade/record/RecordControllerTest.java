/*
 * Tests RecordController and AudioTransformer under Robolectric, where callbacks posted to the
 * main looper run only when ShadowLooper idles it. The first test records each listener event as
 * text and checks the order and codes of the refusals. The second restores one segment from a
 * small temporary file, combines it and waits for onFinish to name a file that exists. The third
 * gives a shadow extractor an AAC track and waits for the transcoder to report finished.
 */
package com.garbeto.media.facade.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.os.Environment;

import com.garbeto.media.shortvideo.audio.AudioTranscoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

/** A take is refused with the recorder's codes: 6 with no room for it, 1 with no open camera. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RecordControllerTest {
    @Test
    public void refusesTakesWithoutStorageOrCamera() {
        // Each listener event is appended as text, so the final assertion checks both the order
        // and the codes.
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
        // With no filesystem statistics registered yet, this first start is refused with code 6.
        recorder.startRecording();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        // Now that storage is reported, the refusal is code 1, because no camera was opened.
        recorder.startRecording();
        // Runs the error callbacks posted to the main looper before the assertions.
        ShadowLooper.idleMainLooper();
        assertEquals(false, recorder.isRecording());
        assertEquals("[error 6, error 1]", calls.toString());
    }

    @Test
    public void combiningOneSegmentDeliversTheMergedFile() throws IOException, InterruptedException {
        final List<String> finished = new ArrayList<>();
        RecordController recorder = new RecordController(RuntimeEnvironment.getApplication());
        recorder.setListener(new RecordCallback2() {
            public void onStart() { }
            public void onProgress(long mSecond) { }
            public void onFinish(String path) { finished.add(path); }
            public void onStop(boolean hasData) { }
            public void onMinDurationReached() { }
            public void onError(int error) { }
            public void onMaxDurationReached() { }
            public void onSegmentsCleared() { }
            public void onFailed(int error) { finished.add("failed " + error); }
        });
        // An eight-byte temporary file stands in as the only take and is given a duration of 1000
        // ms.
        File take = File.createTempFile("take", ".mp4");
        try (FileOutputStream out = new FileOutputStream(take)) {
            out.write(new byte[]{0, 0, 0, 8, 'f', 'r', 'e', 'e'});
        }
        RecordSegment segment = new RecordSegment();
        segment.path = take.getPath();
        segment.duration = 1000;
        recorder.restoreSegments(Collections.singletonList(segment));
        recorder.combineSegments();
        // Waits up to about 2 s, idling the main looper each time so the posted onFinish or
        // onFailed can run.
        for (int i = 0; i < 100 && finished.isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, finished.size());
        // A failure would add "failed N", which is not a file path, so this check also rules out
        // onFailed.
        assertTrue(new File(finished.get(0)).isFile());
        take.delete();
    }

    @Test
    public void duetAudioIsTranscodedForTheMix() throws IOException, InterruptedException {
        File duet = File.createTempFile("duet", ".mp4");
        // The shadow extractor is given one mono 44100 Hz AAC track of 64 bytes at this path.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(duet.getPath()),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1), new byte[64]);
        final List<String> calls = new ArrayList<>();
        AudioTranscoder transcoder = new AudioTranscoder(duet.getPath(), duet.getPath() + ".aac");
        transcoder.setListener(new AudioTranscoder.AudioTranscodeListener() {
            public void onFinished() { calls.add("finished"); }
            public void onInterrupted() { calls.add("interrupted"); }
        });
        // prepare must report NO_ERROR before start.
        assertEquals(AudioTranscoder.NO_ERROR, transcoder.prepare());
        transcoder.start();
        for (int i = 0; i < 100 && calls.isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Exactly one finished event and no interrupted one are expected.
        assertEquals("[finished]", calls.toString());
        new File(duet.getPath() + ".aac").delete();
        duet.delete();
    }
}
