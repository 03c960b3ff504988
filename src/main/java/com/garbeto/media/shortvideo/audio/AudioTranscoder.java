/*
 * Decodes the whole audio track of an input file and re-encodes it into an AAC file made of ADTS
 * frames, reporting the outcome on the main thread. prepare() checks both paths and creates the
 * extractor, the decoder and the encoder. start() opens a fresh output file and connects an
 * AudioCutDecoder and an AudioEncoder, with this object as the listener of both. Decoded buffers
 * go straight into the encoder, and the end of decoding stops the encoder. The end of encoding
 * closes the file and calls onFinished or onInterrupted. The input's sample rate and channel count
 * configure the encoder and also fill each ADTS header.
 */
package com.garbeto.media.shortvideo.audio;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import com.garbeto.media.shortvideo.transcode.audio.AudioCutDecoder;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;
import com.garbeto.media.utils.WeakHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AudioTranscoder implements AudioDecodeListener, AudioEncodeListener {
    public static final String TAG = "AudioTranscoder";

    /**
     * Returned by prepare(). Failures during start or while writing are reported only through
     * onInterrupted.
     */
    public static final int NO_ERROR = 0;
    public static final int ERROR_PATH = 1;
    public static final int ERROR_NO_TRACK = 3;
    public static final int ERROR_DECODE = 4;
    public static final int ERROR_ENCODE = 5;

    private MediaExtractor extractor;
    private MediaCodec decoder;
    private MediaCodec encoder;
    private MediaFormat encodeFormat;
    private AudioCutDecoder decodeSession;
    private AudioEncoder encodeSession;

    private String inputPath;
    private String outputPath;

    private FileOutputStream outStream;
    private BufferedOutputStream bufStream;

    private int sampleRate;
    private int channelCount;

    /**
     * prepared is set only by a fully successful prepare(), and transforming is true from start()
     * until encoding finishes. writeFailed records any IOException raised while writing frames.
     */
    private boolean prepared;
    private boolean transforming;
    private boolean writeFailed;

    private byte[] encodedBuffer;
    private AudioTranscodeListener listener;
    /**
     * Bound to the main looper, so both notify methods run the listener on the main thread.
     */
    private WeakHandler handler = new WeakHandler(Looper.getMainLooper());

    private byte[] adtsHeader = new byte[7];

    public AudioTranscoder(String src, String dst) {
        inputPath = src;
        outputPath = dst;
    }

    public void setListener(AudioTranscodeListener listener) {
        this.listener = listener;
    }

    public int prepare() {
        Logger.log(TAG, "Prepare.");
        // Cleared first, so start() refuses to run after a failed prepare.
        prepared = false;
        if (TextUtils.isEmpty(inputPath) || TextUtils.isEmpty(outputPath)) {
            Logger.log(TAG, "Prepare fail, error path");
            return ERROR_PATH;
        }

        if (!new File(inputPath).exists()) {
            Logger.log(TAG, "Prepare fail, error path");
            return ERROR_PATH;
        }

        int index = -1;
        try {
            // An exception here leaves index at -1 and is reported as ERROR_NO_TRACK.
            extractor = MediaUtil.createExtractor(inputPath);
            index = MediaUtil.getAndSelectAudioTrackIndex(extractor);
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (index == -1) {
            Logger.log(TAG, "Prepare fail, no track");
            return ERROR_NO_TRACK;
        }

        MediaFormat inputFormat = extractor.getTrackFormat(index);
        String inputMime = MediaUtil.getMimeTypeFor(inputFormat);

        try {
            decoder = MediaCodec.createDecoderByType(inputMime);
            decoder.configure(inputFormat, null, null, 0);
        } catch (Exception e) {
            e.printStackTrace();
            if (decoder != null) {
                decoder.release();
            }
            Logger.log(TAG, "Prepare fail, " + "can not init decode MediaCodec");
            return ERROR_DECODE;
        }

        // These values set the encoder format and are reused for every ADTS header.
        sampleRate = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channelCount = inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

        encodeFormat = MediaUtil.getAudioEncodeFormat(
                MediaUtil.createAudioEncodeConfiguration(sampleRate, channelCount));
        String outputMime = MediaUtil.getMimeTypeFor(encodeFormat);

        try {
            encoder = MediaCodec.createEncoderByType(outputMime);
            encoder.configure(encodeFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            e.printStackTrace();
            if (encoder != null) {
                encoder.release();
            }
            Logger.log(TAG, "Prepare fail, " + "can not init encode MediaCodec");
            return ERROR_ENCODE;
        }

        prepared = true;
        return NO_ERROR;
    }

    public void start() {
        Logger.log(TAG, "Start.");
        if (!prepared) {
            Logger.log(TAG, "Transformer haven't prepared before.");
            return;
        }

        if (transforming) {
            Logger.log(TAG, "Transformer already in transforming.");
            return;
        }

        // A missing output stream aborts before any codec starts, and the failure is posted as
        // onInterrupted.
        prepareOutputFile();
        if (bufStream == null) {
            Logger.log(TAG, "Can not create output file.");
            notifyInterrupted();
            return;
        }
        writeFailed = false;

        decodeSession = new AudioCutDecoder(decoder, extractor);
        encodeSession = new AudioEncoder(encoder, encodeFormat);

        // Both listeners are set before either session starts, so no callback arrives without a
        // target.
        decodeSession.setListener(this);
        // The whole track is decoded: decoding ends when the extractor runs out of samples.
        decodeSession.decodeRange(0, Long.MAX_VALUE);
        encodeSession.setEncodeListener(this);

        decodeSession.start();
        encodeSession.start();

        transforming = true;
    }

    private void prepareOutputFile() {
        File file = new File(outputPath);
        // An existing output file is always replaced. The streams are nulled first, so a failure
        // leaves bufStream null for start() to detect.
        if (file.exists()) {
            file.delete();
        }
        outStream = null;
        bufStream = null;
        try {
            file.createNewFile();
            outStream = new FileOutputStream(file);
            bufStream = new BufferedOutputStream(outStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        // Only the decoder is cancelled; stopping the encoder, closing the file and notifying the
        // listener follow through onDecodeFinished and onEncodeFinished.
        if (transforming) {
            Logger.log(TAG, "Audio Transformer stop.");
            decodeSession.cancel();
        }
    }

    private void closeResources() {
        // Releases the extractor, then closes the buffered stream before the file stream, so its
        // pending bytes are written out first.
        extractor.release();
        if (bufStream != null) {
            try {
                bufStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (outStream != null) {
            try {
                outStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAudioDecode(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        // Decoded PCM goes to the encoder unchanged; nothing is resampled or stretched here.
        encodeSession.queueBuffer(buffer, info);
    }

    @Override
    public void onDecodeFinished(boolean interrupted) {
        // Forwards whether decoding was cancelled, so the encoder finishes the same way.
        encodeSession.stop(interrupted);
    }

    @Override
    public void onAudioFormatChanged(MediaFormat format) {
    }

    @Override
    public void onAudioEncode(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        // Zero-size outputs are skipped; every other frame gets a 7-byte ADTS header before its
        // payload.
        if (info.size != 0) {
            buffer.position(info.offset);
            buffer.limit(info.offset + info.size);
            if (encodedBuffer == null || encodedBuffer.length != info.size) {
                encodedBuffer = new byte[info.size];
            }
            buffer.get(encodedBuffer);
            MediaUtil.generateAdts(adtsHeader, sampleRate, channelCount, info.size);
            try {
                bufStream.write(adtsHeader, 0, adtsHeader.length);
                bufStream.write(encodedBuffer, 0, encodedBuffer.length);
            } catch (IOException e) {
                e.printStackTrace();
                // Recorded so that the run is reported as interrupted; later frames are still
                // written.
                writeFailed = true;
            }
        }
    }

    @Override
    public void onAudioFormatChange(MediaFormat format) {
    }

    @Override
    public void onEncodeFinished(boolean interrupted) {
        // The files are closed before the listener is notified, so the output is complete by then.
        // transforming is cleared on both outcomes.
        closeResources();
        transforming = false;
        if (interrupted || writeFailed) {
            notifyInterrupted();
        } else {
            notifyFinished();
        }
    }

    private void notifyInterrupted() {
        Logger.log(TAG, "Interrupted.");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterrupted();
                }
            }
        });
    }

    private void notifyFinished() {
        Logger.log(TAG, "Finished.");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFinished();
                }
            }
        });
    }

    /**
     * Called on the main thread at the end of a run started by start(). onFinished follows an
     * uninterrupted run with no write error. onInterrupted follows a cancellation, a write error
     * or a failure to open the output.
     */
    public static interface AudioTranscodeListener {
        public void onInterrupted();

        public void onFinished();
    }

}
