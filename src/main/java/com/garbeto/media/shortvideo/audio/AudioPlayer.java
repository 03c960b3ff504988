/*
 * Reads the audio track of sourcePath and, when outputEnabled, passes the decoded PCM to an
 * encoder and writes each encoded frame behind a 7-byte ADTS header to outputPath. prepare builds
 * the extractor, decoder, encoder and a SoundTouch instance and moves INIT to PREPARE; play opens
 * the output file and starts the encoder and then the decoder; pause moves PLAY to PAUSE. The
 * decoder's callbacks run on its decode thread and pass data to the encoder, whose callbacks write
 * frames and close the file at the end. Player listener callbacks are posted to a handler on the
 * looper of the thread that built the player.
 */
package com.garbeto.media.shortvideo.audio;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Looper;
import android.text.TextUtils;

import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;
import com.garbeto.media.utils.WeakHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

/**
 *  An audio player, extracts and decodes audio data and copies it,
 *  encoded again, to an ADTS file.
 */

@TargetApi(18)
public class AudioPlayer {

    private AudioDecoder decoder;
    private AudioEncoder2 encoder;

    private SoundTouch soundTouch;

    private String sourcePath;
    private String outputPath;

    private boolean looping = false;

    public interface PlayerListener {
        void onPlayFinished();
        void onPlayFailed();
    }

    private enum PlayState {
        INIT, PREPARE, PLAY, PAUSE
    }

    /**
     * Gates the public methods: play acts only in PREPARE and pause only in PLAY, and both change
     * it under the object lock because they are synchronized.
     */
    private PlayState state = PlayState.INIT;
    /**
     * Bound to the looper of the constructing thread; callbacks to listener are posted here
     * instead of running on codec threads.
     */
    private WeakHandler mainHandler = new WeakHandler(Looper.myLooper());
    private PlayerListener listener;
    /**
     * encodeBuffer and decodeBuffer are reused copy targets, reallocated only when a buffer's size
     * differs from the last one.
     */
    private byte[] encodeBuffer;
    private byte[] decodeBuffer;

    /**
     * Taken from the source track format in prepareCodecs and replaced when the decode
     * format-change callback runs; SoundTouch is rebuilt from them.
     */
    private int sampleRate;
    private int channelCount;
    /**
     * Sample rate and channel count the encoder was configured with, used for the ADTS headers.
     */
    private int encodeSampleRate;
    private int encodeChannelCount;
    /**
     * Keeps its prior value, 0 at first, if the track format has no KEY_DURATION.
     */
    private long durationUs;
    /**
     * Decoded time in microseconds including all finished loops, updated for every decoded buffer.
     */
    private long playbackPosition;

    /**
     * pts of the last frame written to the file; it is reset to 0 each time the file is opened,
     * and encoded frames with a smaller pts are dropped.
     */
    private long lastPts;

    private float tempo = 1.0f;
    private float pitch = 1.0f;
    private float rate = 1.0f;

    private boolean outputEnabled = true;
    /**
     * When true, an existing output file is deleted and a new one is written; when false, frames
     * are appended to it.
     */
    private boolean overwrite = true;

    private FileOutputStream fileOutput;
    private BufferedOutputStream bufferedOutput;
    /**
     * Seven bytes is the size of an ADTS header without CRC; it is refilled for each frame before
     * writing.
     */
    private byte[] adtsHeader = new byte[7];

    /**
     * Set by pause and cleared by the encoder timeout callback, which flushes the buffered stream
     * once so that bytes written before the pause reach the file.
     */
    private boolean needFlush = false;

    public AudioPlayer(String sourcePath, String outputPath) {

        this.sourcePath = sourcePath;
        this.outputPath = outputPath;
    }

    public synchronized int prepare() {

        // Return codes: 0 success, 1 empty path, 2 missing file, 3 no audio track or extractor
        // failure, 4 codec set-up failure; only 0 changes the state.
        int res = prepareCodecs();
        if (res == 0) {
            state = PlayState.PREPARE;
        }
        return res;
    }

    private int prepareCodecs() {

        if (TextUtils.isEmpty(sourcePath)) {
            Logger.log("AudioExtractor", "Prepare fail, empty path");
            return 1;
        }
        File file = new File(sourcePath);
        if (!file.exists()) {
            Logger.log("AudioExtractor", "Prepare fail, error path");
            return 2;
        }

        MediaExtractor extractor = null;
        MediaCodec decodeCodec = null;
        MediaCodec encodeCodec = null;
        MediaFormat mediaFormat;
        int audioTrackIndex = -1;

        try {
            extractor = MediaUtil.createExtractor(sourcePath);
            audioTrackIndex = MediaUtil.getAndSelectAudioTrackIndex(extractor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An exception from createExtractor or the track lookup leaves audioTrackIndex at -1, so
        // those failures also return 3.
        if (audioTrackIndex == -1) {
            Logger.log("AudioExtractor", "Prepare fail, no track");
            return 3;
        }

        // Initialize decoder
        mediaFormat = extractor.getTrackFormat(audioTrackIndex);
        String decodeMime = MediaUtil.getMimeTypeFor(mediaFormat);
        // Sample rate and channel count are read without a containsKey check, unlike the duration
        // below.
        sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        if (mediaFormat.containsKey(MediaFormat.KEY_DURATION)) {
            durationUs = mediaFormat.getLong(MediaFormat.KEY_DURATION);
        }

        try {
            decodeCodec = MediaCodec.createDecoderByType(decodeMime);
            decodeCodec.configure(mediaFormat, null, null, 0);
        } catch (Exception e) {
            e.printStackTrace();
            if (decodeCodec != null) {
                decodeCodec.release();
            }
            Logger.log("AudioExtractor", "Prepare fail, can not init decode MediaCodec");
            return 4;
        }
        // From here the decoder holds the extractor and codec; it frees them itself once started,
        // or through release otherwise.
        decoder = new AudioDecoder(extractor, decodeCodec);
        decoder.setListener(decodeListener);
        decoder.setLooping(looping);

        // Initialise encoder
        if (outputEnabled) {
            // The encoder keeps the source sample rate and channel count; these copies stay fixed
            // for the ADTS headers even if sampleRate and channelCount change later.
            encodeSampleRate = sampleRate;
            encodeChannelCount = channelCount;
            MediaFormat encodeFormat = MediaUtil.getAudioEncodeFormat(MediaUtil.createAudioEncodeConfiguration(sampleRate, channelCount));
            String encodeMime = MediaUtil.getMimeTypeFor(encodeFormat);
            try {
                encodeCodec = MediaCodec.createEncoderByType(encodeMime);
                encodeCodec.configure(encodeFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (Exception e) {
                e.printStackTrace();
                if (encodeCodec != null) {
                    encodeCodec.release();
                }
                Logger.log("AudioExtractor", "Prepare fail, can not init encode MediaCodec");
                return 4;
            }
            encoder = new AudioEncoder2(encodeCodec, encodeFormat);
            encoder.setEncodeListener(encodeListener);

            encoder.setTimeoutListener(new AudioEncoder2.OutputTimeoutListener() {
                @Override
                public void onOutputTimeout() {
                    // Flushes at most once per pause, because needFlush is cleared before the
                    // flush.
                    if (needFlush) {
                        needFlush = false;
                        try {
                            bufferedOutput.flush();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        // Initialize SoundTouch
        updateSoundTouch();

        return 0;
    }

    private void updateSoundTouch() {

        // A new SoundTouch is built from the current channelCount, sampleRate, tempo and pitch,
        // and rate is applied after construction.
        soundTouch = new SoundTouch(0, channelCount, sampleRate, 2, tempo, pitch);
        soundTouch.changeRate(rate);
    }

    private void openOutputFile() {

        // Any stream still open from an earlier play is closed first.
        closeOutputFile();
        File output = new File(outputPath);
        if (overwrite && output.exists()) {
            // Try to delete original file
            if (!output.delete()) {
                File tempFile = new File(output.getAbsolutePath() + ".tmp");
                if (output.renameTo(tempFile)) {
                    tempFile.delete();
                }
            }
        }
        try {
            if (overwrite) {
                output.createNewFile();
            }
            // The append argument is !overwrite, so with overwrite false new frames go after the
            // existing bytes.
            fileOutput = new FileOutputStream(output, !overwrite);
            bufferedOutput = new BufferedOutputStream(fileOutput);
        } catch (Exception e) {
            // On failure the streams stay null, which play checks before reporting onPlayFailed.
            e.printStackTrace();
        }
        lastPts = 0;
    }

    private void closeOutputFile() {

        try {
            // Closing the BufferedOutputStream flushes it and closes the FileOutputStream under
            // it, so the raw stream is closed directly only when no buffered wrapper exists.
            if (bufferedOutput != null) {
                bufferedOutput.close();
            } else if (fileOutput != null) {
                fileOutput.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Nulling both references makes a second call do nothing.
        bufferedOutput = null;
        fileOutput = null;
    }

    public synchronized void play() {

        if (state == PlayState.PREPARE) {

            Logger.log("AudioExtractor", "Start");

            if (outputEnabled) {
                openOutputFile();
                // Without an open file the player stays in PREPARE and reports the failure on the
                // handler thread.
                if (bufferedOutput == null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onPlayFailed();
                            }
                        }
                    });
                    return;
                }

                // The encoder starts before the decoder, so it is running when the first decoded
                // buffer is queued.
                encoder.start();
            }
            if (soundTouch != null) {
                soundTouch.initialize();
            }
            decoder.start();
            playbackPosition = 0;
            state = PlayState.PLAY;
        }
    }

    public synchronized void pause() {

        if (state == PlayState.PLAY) {
            Logger.log("AudioExtractor", "Pause");
            decoder.pause();
            state = PlayState.PAUSE;

            // Lets the encoder timeout callback flush buffered frames while nothing new is being
            // written.
            needFlush = true;
        }
    }

    public void setListener(PlayerListener listener) {

        this.listener = listener;
    }

    private AudioEncodeListener encodeListener = new AudioEncodeListener() {

        @Override
        public void onAudioFormatChange(MediaFormat mediaFormat) {

        }

        @Override
        public void onAudioEncode(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {

            // Example: after a frame with pts 46,439 is written, a frame with pts 23,219 is
            // dropped, while another frame with pts 46,439 is still written.
            if (bufferInfo.size == 0 || bufferInfo.presentationTimeUs < lastPts) {
                return;
            }
            // Position and limit narrow the buffer to the encoded bytes, so get copies exactly
            // bufferInfo.size bytes.
            buffer.position(bufferInfo.offset);
            buffer.limit(bufferInfo.offset + bufferInfo.size);
            if (encodeBuffer == null || encodeBuffer.length != bufferInfo.size) {
                encodeBuffer = new byte[bufferInfo.size];
            }
            buffer.get(encodeBuffer);

            // The header is built from the encoder's fixed rate and channel count and this frame's
            // size, then written just before the frame's bytes.
            MediaUtil.generateAdts(adtsHeader, encodeSampleRate, encodeChannelCount, bufferInfo.size);

            try {
                bufferedOutput.write(adtsHeader, 0, adtsHeader.length);
                bufferedOutput.write(encodeBuffer, 0, encodeBuffer.length);
            } catch (Exception e) {
                e.printStackTrace();
            }

            lastPts = bufferInfo.presentationTimeUs;
        }

        @Override
        public void onEncodeFinished(boolean reclaimed) {

            // Runs once end of stream reaches the encoder output; closing flushes any frames still
            // buffered.
            closeOutputFile();
        }
    };

    private AudioDecodeListener decodeListener = new AudioDecodeListener() {

        @Override
        public void onAudioDecode(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {

            // Runs on the decode thread; position and limit select the valid PCM bytes before they
            // are copied into decodeBuffer.
            buffer.position(bufferInfo.offset);
            buffer.limit(bufferInfo.offset + bufferInfo.size);
            if (decodeBuffer == null || decodeBuffer.length != bufferInfo.size) {
                decodeBuffer = new byte[bufferInfo.size];
            }
            buffer.get(decodeBuffer);

            if (outputEnabled) {
                encoder.enqueueInput(buffer, bufferInfo);
            }

            // Example: on the second loop, with currentTime 1,200,000 and loopOffset 5,000,000,
            // playbackPosition becomes 6,200,000 µs.
            playbackPosition = decoder.getCurrentTime() + decoder.getLoopOffset();
        }

        @Override
        public void onAudioFormatChanged(final MediaFormat mediaFormat) {

            sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // The old SoundTouch is cleared and flushed before a new one is built for the new rate
            // and channel count, and the current tempo is then applied to it.
            if (soundTouch != null) {
                soundTouch.clear();
                soundTouch.flush();
            }
            updateSoundTouch();

            if (soundTouch != null) {
                soundTouch.initialize();
                soundTouch.changeTempo(tempo);
            }
        }

        @Override
        public void onDecodeFinished(boolean reclaimed) {

            // Runs on the decode thread when a non-looping track ends; encoder.stop gets the
            // reclaimed flag, then pause moves PLAY to PAUSE and pauses the decoder, whose thread
            // then blocks at its next loop pass.
            encoder.stop(reclaimed);
            pause();

            // onPlayFinished is posted so that it runs on the handler's thread, not the decode
            // thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onPlayFinished();
                    }
                }
            });
        }
    };
}
