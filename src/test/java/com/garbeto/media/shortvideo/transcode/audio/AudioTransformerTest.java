/*
 * Tests audio cutting against a shadow MediaExtractor that yields one sample per second from 0 s
 * to 12 s. AudioTransformer is given three ranges, and AudioCutDecoder two. Each test collects the
 * presentation times of its output. The tests check that every later range is shifted back by the
 * total length of the gaps cut before it.
 */
package com.garbeto.media.shortvideo.transcode.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.garbeto.media.shortvideo.audio.AudioDecodeListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Cutting audio: samples of later segments close up every gap cut before them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class,
        shadows = AudioTransformerTest.ShadowSecondSamples.class)
public class AudioTransformerTest {

    /** An audio track with one sync sample per second, 0 s to 12 s. */
    @Implements(MediaExtractor.class)
    public static class ShadowSecondSamples {
        private int second;

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            // A seek lands on the whole second at or before the requested time, for example 5.5 s
            // lands on 5.
            second = (int) (timeUs / 1000000L);
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            // Each sample is one byte up to 12 s; after that, -1 signals the end of the track.
            return second <= 12 ? 1 : -1;
        }

        @Implementation
        protected long getSampleTime() {
            return second <= 12 ? second * 1000000L : -1;
        }

        @Implementation
        protected boolean advance() {
            // Moving past 12 s returns false, which ends the track.
            return ++second <= 12;
        }
    }

    @Test
    public void thirdSegmentFollowsBothEarlierSegments() throws InterruptedException {
        ArrayList<TimeRange> segments = new ArrayList<>();
        // The ranges keep 0 to 2 s, 5 to 7 s and 10 to 12 s, so the gaps are 3 s and 3 s.
        segments.add(new TimeRange(0, 2000000L));
        segments.add(new TimeRange(5000000L, 7000000L));
        segments.add(new TimeRange(10000000L, 12000000L));
        final List<Long> times = new ArrayList<>();
        final CountDownLatch finished = new CountDownLatch(1);
        AudioTransformer transformer = new AudioTransformer(new MediaExtractor(), new MediaFormat());
        transformer.setRanges(segments);
        transformer.setListener(new AudioTransformer.AudioDataCallback() {
            public void onAudioData(ByteBuffer bytebuffer, MediaCodec.BufferInfo bufferInfo) {
                times.add(bufferInfo.presentationTimeUs);
            }

            public void onAudioFinished(boolean cancel) {
                finished.countDown();
            }

            public void onAudioFormatChange(MediaFormat fmt) {
            }
        });
        transformer.start();
        // Waits up to 5 s for onAudioFinished before reading the collected times.
        assertTrue(finished.await(5, TimeUnit.SECONDS));
        // 2 s of each earlier segment were kept, so the last sample, at 12 s, is written at 6 s.
        assertEquals(times.toString(), 6000000L, (long) times.get(times.size() - 1));
    }

    @Test
    public void reencodedSecondSegmentFollowsTheFirst() throws Exception {
        ArrayList<TimeRange> segments = new ArrayList<>();
        segments.add(new TimeRange(0, 2000000L));
        segments.add(new TimeRange(5000000L, 7000000L));
        MediaCodec codec = MediaCodec.createDecoderByType("audio/raw");
        // Robolectric's codec is configured with an empty format; the decoder's own timing, not
        // real audio, is what this test exercises.
        codec.configure(new MediaFormat(), null, null, 0);
        AudioCutDecoder decoder = new AudioCutDecoder(codec, new MediaExtractor());
        decoder.decodeRanges(segments);
        final List<Long> times = new ArrayList<>();
        decoder.setListener(new AudioDecodeListener() {
            public void onAudioDecode(ByteBuffer buffer, MediaCodec.BufferInfo info) {
                // Buffers with no data are skipped, so only real samples are compared.
                if (info.size > 0) {
                    times.add(info.presentationTimeUs);
                }
            }

            public void onDecodeFinished(boolean reclaimed) {
            }

            public void onAudioFormatChanged(MediaFormat format) {
            }
        });
        decoder.start();
        // Blocks until decoding ends, so the times list is complete before the assertion.
        decoder.awaitFinish();
        // 5 s and 6 s of the second segment follow 0 s and 1 s of the first.
        assertEquals("[0, 1000000, 2000000, 3000000]", times.toString());
    }
}
