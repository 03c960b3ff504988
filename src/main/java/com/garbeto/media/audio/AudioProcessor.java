/*
 * The processor runs as its own thread after start. It creates and starts an AAC encoder, then
 * loops: it reads a PCM chunk, applies the gain, queues the chunk with a timestamp derived from
 * the bytes fed so far, and drains any encoded output to the listener. The setters may be called
 * from other threads; run reads their volatile fields once per chunk. stopProcessing only clears
 * running, and the loop then queues an end-of-stream buffer and keeps draining until that flag
 * comes back out. The AudioRecord is only read here and is never started, stopped or released, so
 * the caller manages it.
 */
package com.garbeto.media.audio;

import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.garbeto.media.configuration.AudioConfiguration;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;

import java.nio.ByteBuffer;

/**
 * Reads the microphone on its own thread, applies volume and mute to the 16-bit PCM and encodes it
 * to AAC; the encoded audio goes to the listener. While paused nothing is read or stamped, so the
 * stamps run on without the gap.
 */
public class AudioProcessor extends Thread {
    private static final String TAG = "AudioProcessor";
    private final AudioRecord audioRecord;
    private final AudioConfiguration configuration;
    /**
     * The listener is volatile so it can be swapped while encoding; run copies it once per output
     * buffer, and a null listener means output is released without being delivered.
     */
    private volatile AudioDataListener listener;
    private volatile boolean running = true;
    private volatile boolean paused;
    private volatile boolean mute;
    private volatile float volume = 1f;
    private volatile float leftVolume = 1f;
    /**
     * This counter is touched only by the processing thread. It counts PCM bytes actually queued
     * and is the sole source of timestamps.
     */
    private long bytesWritten;

    public AudioProcessor(AudioRecord audioRecord, AudioConfiguration configuration) {
        super("lf-audio");
        this.audioRecord = audioRecord;
        this.configuration = configuration;
    }

    public void setListener(AudioDataListener listener) {
        this.listener = listener;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    /**
     * Gain of the first channel alone (the left one in stereo).
     */
    public void setLeftVolume(float leftVolume) {
        this.leftVolume = leftVolume;
    }

    public void stopProcessing() {
        running = false;
    }

    /**
     * Scales 16-bit little-endian samples in place: every sample by volume, the first channel's
     * also by leftVolume, all to zero when muted; results clip to the 16-bit range.
     */
    static void applyGain(byte[] pcm, int length, int channels, float volume, float leftVolume, boolean mute) {
        // The loop steps one 16-bit sample at a time and stops before a trailing odd byte. With
        // channels 2, even sample indices (i/2 = 0, 2, 4...) are channel 0 and also get
        // leftVolume.
        for (int i = 0; i + 1 < length; i += 2) {
            // The low byte is masked to 0..255 and the signed high byte is shifted. For bytes
            // 0xff, 0xff this gives 0xff | -256 = -1, and the cast to short keeps it -1.
            int sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            float gain = mute ? 0f : volume;
            if ((i / 2) % channels == 0) {
                gain *= leftVolume;
            }
            // The sample is clamped before it is written back. For example, 20000 at volume 2
            // gives 40000, which becomes 32767 instead of wrapping around to a negative value.
            int v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sample * gain)));
            pcm[i] = (byte) v;
            pcm[i + 1] = (byte) (v >> 8);
        }
    }

    @Override
    public void run() {
        MediaCodec codec;
        try {
            // If the encoder can't be created or configured, the thread only logs and ends.
            // Nothing reaches the listener and no end-of-stream is sent.
            codec = MediaCodec.createEncoderByType(configuration.mime);
            codec.configure(MediaUtil.getAudioEncodeFormat(configuration), null, null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (Exception e) {
            Logger.error(TAG, "audio encoder failed: " + e);
            return;
        }
        byte[] pcm = new byte[2048];
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // This byte rate assumes 2 bytes per sample, matching the 16-bit PCM encoding. At 44100 Hz
        // mono it is 88200 bytes a second.
        int bytesPerSecond = configuration.frequency * configuration.channelCount * 2;
        boolean ended = false;
        boolean endQueued = false;
        while (!ended) {
            if (running && !paused) {
                int read = audioRecord.read(pcm, 0, pcm.length);
                if (read > 0) {
                    applyGain(pcm, read, configuration.channelCount, volume, leftVolume, mute);
                    int index = codec.dequeueInputBuffer(10000);
                    if (index >= 0) {
                        ByteBuffer in = codec.getInputBuffer(index);
                        in.clear();
                        in.put(pcm, 0, read);
                        // The timestamp counts bytes queued before this chunk, not wall-clock
                        // time, so paused stretches leave no gap. After 2048 bytes at 88200
                        // bytes/s the next stamp is 2048 * 1000000 / 88200 = 23219 µs.
                        long pts = bytesWritten * 1000000L / bytesPerSecond;
                        bytesWritten += read;
                        // When no input buffer frees up within 10 ms, the chunk just read is
                        // dropped and not counted, so later stamps run on without it.
                        codec.queueInputBuffer(index, 0, read, pts, 0);
                    }
                }
            } else if (!running && !endQueued) {
                int index = codec.dequeueInputBuffer(10000);
                if (index >= 0) {
                    codec.queueInputBuffer(index, 0, 0, bytesWritten * 1000000L / bytesPerSecond,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    endQueued = true;
                }
            } else {
                try {
                    // Paused, and stopping with end-of-stream already queued, both land here. The
                    // 10 ms sleep keeps the loop from spinning.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // An interrupt leaves the loop without waiting for end-of-stream; the encoder
                    // is still stopped and released below.
                    break;
                }
            }
            // While running, output is polled without waiting so reading isn't held up. Once
            // stopping, it waits up to 10 ms for the drained output.
            int out = codec.dequeueOutputBuffer(info, running ? 0 : 10000);
            // The output-format change arrives once, before the first encoded buffer, and is
            // forwarded so a muxer can add the track. Other negative codes end the drain for this
            // pass.
            while (out >= 0 || out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                AudioDataListener l = listener;
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (l != null) {
                        l.onAudioFormatChange(codec.getOutputFormat());
                    }
                } else {
                    ByteBuffer buffer = codec.getOutputBuffer(out);
                    // Zero-size buffers, such as a bare end-of-stream, are not passed on but are
                    // still released back to the codec.
                    if (l != null && info.size > 0 && buffer != null) {
                        l.onAudioData(buffer, info);
                    }
                    codec.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        ended = true;
                        break;
                    }
                }
                out = codec.dequeueOutputBuffer(info, 0);
            }
            // This ends the loop without waiting for the end-of-stream buffer when stopping finds
            // no pending output and no audio was ever queued.
            if (!running && out == MediaCodec.INFO_TRY_AGAIN_LATER && info.flags == 0 && bytesWritten == 0) {
                ended = true;
            }
        }
        try {
            codec.stop();
        } catch (IllegalStateException ignored) {
        }
        codec.release();
    }
}
