/*
 * Cuts an audio track to one or more time ranges and hands the result to an AudioDataCallback,
 * either as the original compressed samples or after re-encoding. On the pass-through path, an
 * AudioSampleReader thread reads samples, shifts timestamps to close the gaps between ranges, and
 * reports the input format first and the finish last. On the re-encode path, AudioCutDecoder
 * decodes the ranges to PCM, and the decode listener optionally scales the volume and feeds an
 * AudioEncoder. That encoder is created at the first decoded buffer or format change, using the
 * decoder's channel count and sample rate, and the encode listener forwards its output, format and
 * finish to the callback. cutRange or setRanges must come before setListener and start, because
 * they create the reader thread.
 */
package com.garbeto.media.shortvideo.transcode.audio;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.garbeto.media.facade.MetaDataBuilder;
import com.garbeto.media.shortvideo.audio.AudioDecodeListener;
import com.garbeto.media.shortvideo.audio.AudioEncodeListener;
import com.garbeto.media.shortvideo.audio.AudioEncoder;
import com.garbeto.media.shortvideo.compose.PcmConverter;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * 音频裁剪、转码
 */
@TargetApi(18)
public class AudioTransformer {
    /**
     * With no volume change and no forced re-encode, compressed samples are copied through
     * AudioSampleReader. Otherwise audio is decoded to PCM, processed and encoded again.
     */
    private MediaFormat inputFormat;
    private MediaFormat encodeFormat;
    private MediaCodec decoderCodec;
    private MediaCodec encoderCodec;
    private MediaExtractor extractor;
    private AudioCutDecoder decoder;
    private ArrayList<TimeRange> ranges;
    private AudioDataCallback listener;
    private AudioEncoder encoder;
    private AudioSampleReader cutThread;

    /**
     * Set by either prepare step on a setup error. If it is set before startDecoding, decoding
     * never starts and the callback receives nothing.
     */
    private boolean decodeFailed = false;
    private boolean volumeChangeNeeded = false;
    private boolean forceReencode = false;

    private int channelCount;
    private int sampleRate;

    /**
     * These two flags make prepareEncoder and startEncoding take effect once, whichever decode
     * event arrives first.
     */
    private boolean encoderReady = false;
    private boolean encodeStarted = false;

    private AudioDecodeListener decodeListener = new AudioDecodeListener() {
        @Override
        public void onAudioDecode(ByteBuffer bytebuffer, MediaCodec.BufferInfo bufferInfo) {
            // The encoder is set up here as well as on a format change, in case a buffer arrives
            // first, and both calls do nothing after the first success.
            prepareEncoder();
            startEncoding();
            // Only offset to offset plus size holds PCM, and it is copied out because the decoder
            // releases this buffer after the call.
            bytebuffer.position(bufferInfo.offset);
            bytebuffer.limit(bufferInfo.offset + bufferInfo.size);
            byte[] buf = new byte[bufferInfo.size];
            bytebuffer.get(buf);

            if (volumeChangeNeeded) {
                byte[] temp = buf;
                buf = PcmConverter.adjustVolume(temp, temp.length, volume);
            }

            // A fresh buffer is filled and flipped, leaving position 0 and limit equal to the
            // length for the encoder.
            ByteBuffer bufIn = ByteBuffer.allocate(buf.length);
            bufIn.position(0);
            bufIn.limit(buf.length);
            bufIn.put(buf);
            bufIn.flip();

            MediaCodec.BufferInfo bufferInfoIn = new MediaCodec.BufferInfo();
            // The offset is 0 because the copy starts at index 0. The flags, including end of
            // stream, are carried over so the encoder sees the end.
            bufferInfoIn.set(0, buf.length, bufferInfo.presentationTimeUs, bufferInfo.flags);

            encoder.queueBuffer(bufIn, bufferInfoIn);
        }

        @Override
        public void onDecodeFinished(boolean cancel) {
            Logger.debug("AudioTransformer", "audio decode finished.");
        }

        @Override
        public void onAudioFormatChanged(MediaFormat mediaFormat) {
            Logger.debug("AudioTransformer", "on decode format change=" + mediaFormat);
            // Records the decoder's output format in the metadata, nested under the node whose
            // name is stored under that key.
            String nodeName = MetaDataBuilder.getInstance().getValue("key_desc_parent_transcode");
            MetaDataBuilder.getInstance().putNested(nodeName, "audio-for-chg", mediaFormat.toString());
            // The decoder's actual output values replace those read from the input format, so an
            // encoder prepared after this point matches the PCM produced.
            channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            prepareEncoder();
            startEncoding();
        }
    };

    private AudioEncodeListener encodeListener = new AudioEncodeListener() {

        @Override
        public void onAudioEncode(ByteBuffer bytebuffer, MediaCodec.BufferInfo bufferInfo) {
            if (listener != null) {
                listener.onAudioData(bytebuffer, bufferInfo);
            }
        }

        @Override
        public void onEncodeFinished(boolean cancel) {
            Logger.debug("AudioTransformer", "audio encode finished.");
            if (listener != null) {
                listener.onAudioFinished(cancel);
            }
        }

        @Override
        public void onAudioFormatChange(MediaFormat fmt) {
            Logger.debug("AudioTransformer", "on encode format change=" + fmt);
            if (listener != null) {
                listener.onAudioFormatChange(fmt);
            }
        }
    };

    /**
     * Gain passed to PcmConverter.adjustVolume on the re-encode path; 1.0 is the default.
     */
    private float volume = 1.0f;
    private static class AudioSampleReader extends Thread {
        private MediaExtractor extractor;
        private MediaFormat format;
        private ArrayList<TimeRange> ranges;
        private MediaCodec.BufferInfo bufferInfo;
        private boolean cancelled;
        private AudioDataCallback listener;

        AudioSampleReader(MediaExtractor extractor, MediaFormat inputFormat,
                          ArrayList<TimeRange> ranges) {
            this.extractor = extractor;
            this.format = inputFormat;
            this.ranges = ranges;
            bufferInfo = new MediaCodec.BufferInfo();
        }

        void setCancelled(boolean cancel) {
            cancelled = cancel;
        }

        void setListener(AudioDataCallback callback) {
            listener = callback;
        }

        /**
         * Returns true when reading should stop, after onAudioFinished has been called, and false
         * to go on to the next range.
         */
        private boolean readRange(long startTime, long endTime,
                                  boolean lastRange, long startSumOffset) {
            extractor.seekTo(startTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            // The same buffer and bufferInfo are reused for each sample, so the listener sees new
            // contents on every call.
            ByteBuffer buffer = ByteBuffer.allocate(5120);
            while (true) {
                int size = extractor.readSampleData(buffer, 0);
                long timeUs = extractor.getSampleTime();
                bufferInfo.size = size;
                bufferInfo.offset = 0;
                bufferInfo.presentationTimeUs = timeUs;
                // Samples before startTime, reached by seeking to the previous sync sample, are
                // skipped, and delivered times are shifted back by the accumulated gaps.
                if (listener != null && timeUs >= startTime) {
                    bufferInfo.presentationTimeUs = timeUs - startSumOffset;
                    listener.onAudioData(buffer, bufferInfo);
                }
                // Running out of samples or being cancelled stops everything, even before the last
                // range, and onAudioFinished is called once.
                boolean extractorEof = !extractor.advance() || cancelled;
                if (extractorEof) {
                    if (listener != null) {
                        listener.onAudioFinished(cancelled);
                    }
                    return true;
                }
                // The sample that first passes endTime has already been delivered by this point.
                if (timeUs > endTime) {
                    if (lastRange) {
                        if (listener != null) {
                            listener.onAudioFinished(cancelled);
                        }
                        return true;
                    }
                    return false;
                }

            } //while(true)
        }

        @Override
        public void run() {
            if (listener != null) {
                listener.onAudioFormatChange(format);
            }
            // offset of each range: sum of all gaps between a range's start and the previous range's end
            long startSumOffset = 0;
            // End time of the previous range. The first range is not shifted: with ranges 1 to 3 s
            // and 5 to 6 s, times from 1,000,000 stay as they are, the offset becomes 2,000,000,
            // and 5,000,000 maps to 3,000,000.
            long endTimeRemain = 0;
            for (int i = 0; i < ranges.size(); i++) {
                TimeRange range = ranges.get(i);
                long startTime = range.startTime;
                long endTime = range.endTime;

                if (i != 0) {
                    startSumOffset += startTime - endTimeRemain;
                }
                boolean eof = readRange(startTime, endTime,
                        (i == ranges.size() - 1), startSumOffset);
                if (eof) {
                    break;
                }
                endTimeRemain = endTime;
            }
        }
    }

    public AudioTransformer(MediaExtractor extractor, MediaFormat inputFormat) {
        this.extractor = extractor;
        this.inputFormat = inputFormat;
    }

    /**
     * Wraps a single range in a one-element list.
     */
    public void cutRange(long startTime, long endTime) {
        ArrayList<TimeRange> ranges = new ArrayList<>();
        ranges.add(new TimeRange(startTime, endTime));
        setRanges(ranges);
    }

    /**
     * Each call creates a new reader thread, so a listener set earlier does not carry over to it.
     */
    public void setRanges(ArrayList<TimeRange> ranges) {
        this.ranges = ranges;
        cutThread = new AudioSampleReader(extractor, inputFormat, ranges);
    }

    public void setListener(AudioDataCallback listener) {
        this.listener = listener;
        cutThread.setListener(listener);
    }

    /**
     * Re-encoding with PCM processing is switched on only below 0.9, and a later call with a
     * higher volume does not switch it off.
     */
    public void setVolume(float volume) {
        // Stored even when pass-through is used, in which case it has no effect.
        this.volume = volume;
        if (this.volume < 0.9f) {
            volumeChangeNeeded = true;
        }
    }

    public void setForceReencode(boolean reencode){
        forceReencode = reencode;
    }

    /**
     * The pass-through path is used unless a volume change or re-encode has been requested.
     */
    public void start() {
        if (!volumeChangeNeeded && !forceReencode) {
            cutThread.start();
        } else {
            prepareDecoder();
            startDecoding();
        }
    }

    /**
     * Selects the audio track again and reads its format, which replaces the format given to the
     * constructor.
     */
    private void prepareDecoder() {
        int audioTrack = -1;
        try {
            audioTrack = MediaUtil.getAndSelectAudioTrackIndex(extractor);
        } catch (Exception e) {
            Logger.error("AudioTransformer", Log.getStackTraceString(e));
            decodeFailed = true;
            return;
        }
        if (audioTrack == -1) {
            Logger.debug("AudioTransformer", "prepareDecoder fail, no track");
            decodeFailed = true;
            return;
        }
        inputFormat = extractor.getTrackFormat(audioTrack);

        // Starting values for the encoder, which the decoder's format change can overwrite before
        // the encoder is prepared.
        channelCount = inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        sampleRate = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);

        String encodeType = MediaUtil.getMimeTypeFor(inputFormat);
        try {
            decoderCodec = MediaCodec.createDecoderByType(encodeType);
            decoderCodec.configure(inputFormat, null, null, 0);
        } catch (Exception e) {
            Logger.error("AudioTransformer", Log.getStackTraceString(e));
            if (decoderCodec != null) {
                decoderCodec.release();
            }
            Logger.debug("AudioTransformer", "prepareDecoder fail, can not init audio decode MediaCodec");
            decodeFailed = true;
            return;
        }
    }

    private void prepareEncoder() {
        if (encoderReady == true) {
            return;
        }

        // The encode configuration is built from the sample rate and channel count current at the
        // moment of the first call.
        encodeFormat = MediaUtil.getAudioEncodeFormat(MediaUtil.createAudioEncodeConfiguration(sampleRate, channelCount));

        String encodeType = MediaUtil.getMimeTypeFor(encodeFormat);
        try {
            encoderCodec = MediaCodec.createEncoderByType(encodeType);
            encoderCodec.configure(encodeFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoderReady = true;
        } catch (Exception e) {
            Logger.error("AudioTransformer", Log.getStackTraceString(e));
            if (encoderCodec != null) {
                encoderCodec.release();
            }
            Logger.debug("AudioTransformer", "prepareEncoder fail, can not init encode MediaCodec");
            decodeFailed = true;
            return;
        }
    }

    private void startDecoding() {
        if (decodeFailed) {
            return;
        }
        decoder = new AudioCutDecoder(decoderCodec, extractor);
        decoder.setListener(decodeListener);
        decoder.decodeRanges(ranges);
        // Looping is off, so each range ends at its end time or its duration.
        decoder.setLoop(false);
        decoder.start();
    }

    private void startEncoding() {
        if (encodeStarted) {
            return;
        }
        encoder = new AudioEncoder(encoderCodec, encodeFormat);
        encoder.setEncodeListener(encodeListener);
        encoder.start();
        encodeStarted = true;
    }

    /**
     * Sets the flag the pass-through reader checks after each sample, and the reader then calls
     * onAudioFinished(true).
     */
    public void cancel() {
        cutThread.setCancelled(true);
    }

    public interface AudioDataCallback {
        void onAudioData(ByteBuffer bytebuffer, MediaCodec.BufferInfo bufferInfo);

        void onAudioFinished(boolean cancel);

        void onAudioFormatChange(MediaFormat fmt);
    }
}
