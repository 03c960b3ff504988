/*
 * Checks AudioEncoder2 against a Robolectric MediaCodec AAC encoder. The test configures the
 * codec, starts the encoder and feeds it a single 64-byte buffer marked end of stream. It waits up
 * to five seconds for onEncodeFinished, stops the encoder without reclaiming, and asserts that
 * onAudioFormatChange delivered a format.
 */
package com.garbeto.media.shortvideo.audio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Encoding audio: the listener learns the encoder's output format, as a muxer needs it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AudioEncoder2Test {

    @Test
    public void listenerGetsTheOutputFormat() throws Exception {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        // The maximum input size matches the single 64-byte buffer fed below.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 64);
        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The callbacks may arrive on the encoder's threads, so the format is passed back through
        // an AtomicReference and completion through a latch.
        final AtomicReference<MediaFormat> got = new AtomicReference<>();
        final CountDownLatch finished = new CountDownLatch(1);
        AudioEncoder2 encoder = new AudioEncoder2(codec, format);
        encoder.setEncodeListener(new AudioEncodeListener() {
            public void onAudioFormatChange(MediaFormat f) {
                got.set(f);
            }

            public void onAudioEncode(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            }

            public void onEncodeFinished(boolean reclaimed) {
                finished.countDown();
            }
        });
        encoder.start();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // One buffer at time 0 carrying all 64 bytes and the end-of-stream flag.
        info.set(0, 64, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        encoder.enqueueInput(ByteBuffer.allocate(64), info);
        // Both threads end on the end-of-stream buffer, so stop only releases the codec.
        assertTrue(finished.await(5, TimeUnit.SECONDS));
        encoder.stop(false);
        assertNotNull(got.get());
    }
}
