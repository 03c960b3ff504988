/*
 * Checks that video samples sent after the video format, but before the audio format, are held and
 * then counted once audio is known, rather than dropped.
 */
package com.garbeto.media.processor;

import static org.junit.Assert.assertEquals;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A take's first video frames come before the audio format: they wait for the muxer, not dropped. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class Mp4ProcessorTest {
    @Test
    public void videoBeforeAudioFormatIsWritten() throws IOException {
        File file = File.createTempFile("take", ".mp4");
        Mp4Processor processor = new Mp4Processor();
        processor.setFilePath(file.getPath());
        processor.start();
        processor.onVideoFormatChange(MediaFormat.createVideoFormat("video/avc", 320, 240));
        // Two key frames 33,333 µs apart, both sent while the muxer still has no audio track.
        for (long pts : new long[]{100000, 133333}) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            info.set(0, 4, pts, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            processor.onVideoData(ByteBuffer.wrap(new byte[]{0, 0, 0, 1}), info);
        }
        processor.onAudioFormatChange(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1));
        // (133,333 − 100,000) µs in whole milliseconds is 33, so both held frames were counted.
        assertEquals(33, processor.getDuration());
        processor.stop();
        file.delete();
    }
}
