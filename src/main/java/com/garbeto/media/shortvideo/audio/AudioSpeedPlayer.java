/*
 * Plays a local audio file at an adjustable tempo and can, at the same time, encode the decoded
 * audio into an AAC file made of ADTS frames. prepare() or check() opens the source and builds an
 * AudioDecoder, an optional AudioEncoder2, a SoundTouch stage and a streaming AudioTrack. start(),
 * pause(), resume(), seekTo() and stop() then move a small state machine. Decoded PCM arrives
 * through decoderListener and goes unchanged to the encoder. It also goes to writePcm, which
 * writes it straight to the track at unit speed and through SoundTouch otherwise. basePts and
 * playedBytes are guarded by this object's lock and let getPts() subtract the audio still queued
 * in the track; completion and errors are posted to the handler of the constructing thread's
 * looper.
 */
package com.garbeto.media.shortvideo.audio;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import com.garbeto.media.shortvideo.AudioPlayer;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;
import com.garbeto.media.utils.WeakHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * <p>
 * AudioSpeedPlayer (音频变速播放器)<br/>
 * <ul>
 *   <li>Implementation (功能实现):</li>
 *   <li>支持从本地音频文件创建播放器，设置变速后进行播放。</li>
 *   <li>支持播放同时对播放的音频进行编码，编码成aac数据后写入文件。</li>
 * </ul>
 * <p>
 * <pre>
 *     <b>API</b>
 *     1. {@link #setDataSource(String)}
 *        从全路径创建音频播放器，本地音乐文件。
 *     2. {@link #setAacTempPath(String)}
 *        变速后回写aac文件的全路径。
 *     3. {@link #setTranscode(boolean)}
 *        是否在播放的同时进行编码。
 *     4. {@link #setRecreateFile(boolean)}
 *        是否开启文件时，清除旧文件，重新创建。
 *     5. {@link #setOnCompleteListener(AudioSpeedPlayer.OnPlayerCompleteListener)}
 *        设置播放与转码完成回调，{@link OnPlayerCompleteListener#onComplete()}。
 *     6. {@link #setOnErrorListener(AudioSpeedPlayer.OnPlayerErrorListener)}
 *        设置错误输出回调，{@link AudioSpeedPlayer.OnPlayerErrorListener#onError()}。
 * </pre>
 */

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AudioSpeedPlayer implements AudioPlayer {
    public static final String TAG = "AudioSpeedPlayer";

    /***
     * 没有错误
     */
    public static final int NO_ERROR = 0;
    /***
     * 路径为空
     */
    public static final int ERROR_NO_PATH = 1;
    /***
     * 错误的文件路径
     */
    public static final int ERROR_FILE_NOT_EXIST = 2;
    /***
     * 提取器初始化错误或没有音轨
     */
    public static final int ERROR_INIT_EXTRACTOR = 3;
    /***
     * 编解码器初始化错误
     */
    public static final int ERROR_INIT_CODEC = 4;

    /**
     * INIT holds until prepare() or check() succeeds, and again after release(). start() requires
     * PREPARE, which stop() restores. PAUSE is also entered when decoding finishes, through
     * pause().
     */
    private enum PlayerState {
        INIT,
        PREPARE,
        PLAY,
        PAUSE
    }

    private boolean looping;
    private boolean transcode;
    private boolean recreateFile;
    private String dataSource;
    private String aacPath;
    private PlayerState state = PlayerState.INIT;
    /**
     * Uses the looper of the thread that constructs the player, so error and completion callbacks
     * are posted to that looper.
     */
    private WeakHandler handler = new WeakHandler(Looper.myLooper());
    private OnPlayerErrorListener errorListener;
    private OnPlayerCompleteListener completeListener;

    private AudioDecoder audioDecoder;
    private AudioEncoder2 audioEncoder;
    private SoundTouch soundTouch;
    private AudioTrack audioTrack;
    private FileOutputStream outStream;
    private BufferedOutputStream bufStream;

    /**
     * Track duration in microseconds from the source format; it stays at the 0 set by release()
     * when the format has no duration key.
     */
    private long durationUs;
    /**
     * Media position in microseconds of the audio handed to the track. Each decoded buffer resets
     * it, writePcm advances it for each chunk written while playing, and pause() reduces it by the
     * latency still queued.
     */
    private long basePts;
    /**
     * Presentation time of the last AAC frame written to the file; openOutputFile resets it to 0.
     */
    private long lastPtsUs;

    /**
     * Reused copy buffers that are reallocated whenever a callback delivers a different size;
     * stretchBuffer is allocated once, with the minBufferSize of its first use.
     */
    private byte[] decodedBuffer;
    private byte[] stretchBuffer;
    private byte[] encodedBuffer;

    private int sampleRate;
    private int channels;
    private int minBufferSize;

    /**
     * Stretch factors for SoundTouch. writePcm bypasses SoundTouch only when all three are exactly
     * 1, bytesToUs scales by speed, and releaseResources resets all three to 1.
     */
    private float speed = 1.0f;
    private float pitch = 1.0f;
    private float rate = 1.0f;

    /**
     * Bytes written to the track while in PLAY since the last start, pause or resume; getLatencyUs
     * compares this with the track's head position.
     */
    private volatile int playedBytes = 0;
    /**
     * Clock origin for getPts in microseconds; -1 means it is not latched yet, and start and
     * resume set it back to -1.
     */
    private long startTimeUs = -1;

    /**
     * Reused for the 7-byte ADTS header of each encoded frame.
     */
    private byte[] adtsHeader = new byte[7];

    private float volume = 1.0f;
    /**
     * Set by pause() so that the encoder's output timeout flushes the buffered file stream once
     * while paused.
     */
    private boolean needFlush = false;

    /***
     * 是否设置循环播放
     * @param looping
     */
    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /***
     * 设置播放媒体的路径
     * @param path
     */
    public void setDataSource(String path) {
        dataSource = path;
    }

    /***
     * 设置变速后aac文件的路径
     * @param path
     */
    public void setAacTempPath(String path) {
        aacPath = path;
    }

    /***
     * 获取合成的音频文件路径
     * @return
     */
    public String getAacPath() {
        return aacPath;
    }

    /***
     * 设置合成音频文件
     * @param transcode
     */
    public void setTranscode(boolean transcode) {
        this.transcode = transcode;
    }

    /***
     * 设置是否是重新创建一个音频文件
     * @param recreate
     */
    public void setRecreateFile(boolean recreate) {
        this.recreateFile = recreate;
    }

    /***
     * 设置音量
     * @param volume
     */
    public void setVolume(float volume) {
        // Stored so that a track created later, for example after a format change, gets the same
        // volume; it is applied at once if a track exists.
        this.volume = volume;
        if (audioTrack != null) {
            audioTrack.setStereoVolume(volume, volume);
        }
    }

    /***
     * 准备和打开数据源
     */
    public synchronized void prepare() {
        // Failure is reported only through errorListener, posted to the handler. The state is left
        // at INIT, so start() will do nothing.
        int error = openSource();
        if (error != NO_ERROR) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (errorListener != null) {
                        errorListener.onError();
                    }
                }
            });
        } else {
            state = PlayerState.PREPARE;
        }
    }

    /***
     * 准备数据源并返回错误码
     * @return
     */
    public synchronized int check() {
        // Same work as prepare(), but it returns the code synchronously and posts no error
        // callback.
        int result = openSource();
        if (result == NO_ERROR) {
            state = PlayerState.PREPARE;
        }
        return result;
    }

    private int openSource() {
        // A player prepared before is released first, so its decoder, encoder and track are not
        // left running or held when new ones replace them.
        release();
        // A null or empty path fails before any resource is created.
        if (TextUtils.isEmpty(dataSource)) {
            Logger.log(TAG, "Prepare fail, empty path");
            return ERROR_NO_PATH;
        }

        if (!new File(dataSource).exists()) {
            Logger.log(TAG, "Prepare fail, error path");
            return ERROR_FILE_NOT_EXIST;
        }

        int index = -1;
        MediaExtractor extractor = null;
        try {
            // An exception here leaves index at -1, so it is reported as ERROR_INIT_EXTRACTOR, the
            // same as a file with no audio track.
            extractor = MediaUtil.createExtractor(dataSource);
            index = MediaUtil.getAndSelectAudioTrackIndex(extractor);
        } catch (Exception e1) {
            e1.printStackTrace();
        }


        if (index == -1) {
            Logger.log(TAG, "Prepare fail, no track");
            return ERROR_INIT_EXTRACTOR;
        }
        MediaFormat inputFormat = extractor.getTrackFormat(index);
        String inputMime = MediaUtil.getMimeTypeFor(inputFormat);

        sampleRate = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channels = inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        if (inputFormat.containsKey(MediaFormat.KEY_DURATION)) {
            durationUs = inputFormat.getLong(MediaFormat.KEY_DURATION);
        }

        MediaCodec decoder = null;
        try {
            // If configure throws after creation, the created codec is released before returning.
            decoder = MediaCodec.createDecoderByType(inputMime);
            decoder.configure(inputFormat, null, null, 0);
        } catch (Exception e) {
            e.printStackTrace();
            if (decoder != null) {
                decoder.release();
            }
            Logger.log(TAG, "Prepare fail, " + "can not init decode MediaCodec");
            return ERROR_INIT_CODEC;
        }

        audioDecoder = new AudioDecoder(extractor, decoder);
        audioDecoder.setListener(decoderListener);
        audioDecoder.setLooping(looping);

        if (transcode) {
            // The encoder uses the source's sample rate and channel count, which the ADTS headers
            // in encoderListener also use.
            MediaFormat outputFormat = MediaUtil.getAudioEncodeFormat(
                    MediaUtil.createAudioEncodeConfiguration(sampleRate, channels));
            String outputMime = MediaUtil.getMimeTypeFor(outputFormat);

            MediaCodec encoder = null;
            try {
                encoder = MediaCodec.createEncoderByType(outputMime);
                encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch (Exception e) {
                e.printStackTrace();
                if (encoder != null) {
                    encoder.release();
                }
                Logger.log(TAG, "Prepare fail, " + "can not init encode MediaCodec");
                return ERROR_INIT_CODEC;
            }

            audioEncoder = new AudioEncoder2(encoder, outputFormat);
            audioEncoder.setEncodeListener(encoderListener);
            // When the encoder gives no output in time and the player was paused since the last
            // flush, the buffered AAC bytes are pushed to the file. needFlush is cleared, so this
            // happens once per pause.
            audioEncoder.setTimeoutListener(new AudioEncoder2.OutputTimeoutListener() {
                @Override
                public void onOutputTimeout() {
                    if (!needFlush || bufStream == null) {
                        return;
                    }
                    needFlush = false;
                    try {
                        bufStream.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        // SoundTouch is built with the current speed, so a setSpeed call made before prepare takes
        // effect.
        createSoundTouch();
        createAudioTrack();

        Logger.log(TAG, "Audio track min buffer: " + minBufferSize);

        return NO_ERROR;
    }

    private void createSoundTouch() {
        soundTouch = new SoundTouch(0, channels, sampleRate, 2, speed, pitch);
        soundTouch.changeRate(rate);
    }

    private void createAudioTrack() {
        // Channel counts other than 1 or 2 keep the mono configuration.
        int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        if (channels == 1) {
            channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        } else if (channels == 2) {
            channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        }

        minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
                channelConfig,
                AudioFormat.ENCODING_PCM_16BIT);
        // If the platform reports no size, the buffer holds 100 ms of 16-bit PCM. For example, 2
        // channels at 44100 Hz give 2*44100*2*100/1000 = 17640 bytes.
        if (minBufferSize <= 0) {
            minBufferSize = channels * sampleRate * 2 * 100 / 1000;
        }

        int mode = AudioTrack.MODE_STREAM;
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRate,
                channelConfig,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize,
                mode);
        // The stored volume is applied, so a rebuilt track keeps it.
        audioTrack.setStereoVolume(volume, volume);
    }

    private void openOutputFile() {
        File file = new File(aacPath);
        // With recreateFile, the old file is replaced and written from the start. Without it, the
        // stream opens in append mode, so each start adds AAC frames after the existing ones.
        if (recreateFile && file.exists()) {
            file.delete();
        }
        try {
            if (recreateFile) {
                file.createNewFile();
            }
            outStream = new FileOutputStream(file, !recreateFile);
            bufStream = new BufferedOutputStream(outStream);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Restarts the frame time filter in encoderListener for this output.
        lastPtsUs = 0;
    }

    private void writePcm(byte[] buffer) {
        // At unit speed, pitch and rate, the PCM goes straight to the track in chunks of at most
        // minBufferSize. For example, 8192 bytes with minBufferSize 3528 are written as 3528, 3528
        // and 1136.
        if (pitch == 1.0f && rate == 1.0f && speed == 1.0f) {
            int length = buffer.length;
            int offset = 0;
            int count = length > minBufferSize ? minBufferSize : length;
            do {
                if (audioTrack != null) {
                    audioTrack.write(buffer, offset, count);
                    // Counting happens under the lock and only in PLAY, so bytes written after a
                    // pause do not enter playedBytes or basePts.
                    synchronized (this) {
                        if (PlayerState.PLAY == state) {
                            playedBytes += count;
                            basePts += bytesToUs(count);
                        }
                    }
                }
                offset += count;
                length -= count;
                count = length > minBufferSize ? minBufferSize : length;
            } while (length > 0);
        } else {
            // Otherwise the whole buffer is fed to SoundTouch, and its output is drained into the
            // track in pieces of at most minBufferSize until receive returns 0.
            if (soundTouch != null) {
                soundTouch.feed(buffer);
            }
            if (stretchBuffer == null) {
                stretchBuffer = new byte[minBufferSize];
            }
            int n;
            if (soundTouch != null) {
                n = soundTouch.receive(stretchBuffer);
            } else {
                n = 0;
            }
            while (n > 0) {
                if (audioTrack != null) {
                    audioTrack.write(stretchBuffer, 0, n);
                    synchronized (this) {
                        if (PlayerState.PLAY == state) {
                            playedBytes += n;
                            basePts += bytesToUs(n);
                        }
                    }
                }
                if (soundTouch != null) {
                    n = soundTouch.receive(stretchBuffer);
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Called by stop(). It closes the output streams, stops the track, flushes SoundTouch and
     * resets the stretch factors. It then sets PREPARE so that start() is accepted again.
     */
    private synchronized void releaseResources() {
        Logger.log(TAG, "clear");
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
        if (audioTrack != null) {
            audioTrack.stop();
        }
        if (soundTouch != null) {
            soundTouch.flush();
        }
        speed = 1.0f;
        pitch = 1.0f;
        rate = 1.0f;
        state = PlayerState.PREPARE;
    }

    /***
     * 开始播放
     */
    public synchronized void start() {
        if (state != PlayerState.PREPARE) {
            return;
        }

        Logger.log(TAG, "Start");

        // The encoder starts only if the output stream could be opened.
        if (transcode) {
            openOutputFile();
            if (bufStream != null) {
                audioEncoder.start();
            }
        }

        if (soundTouch != null) {
            // initialize() passes the stored parameters to the native setup before any PCM is fed.
            soundTouch.initialize();
        }
        if (audioTrack != null) {
            audioTrack.play();
        }
        audioDecoder.start();

        // The counters are reset under the lock before PLAY is set, so writePcm on the decoder
        // thread, which waits on the same lock, starts counting from zero.
        basePts = 0;
        playedBytes = 0;
        startTimeUs = -1;
        state = PlayerState.PLAY;
    }

    /***
     * 暂停
     */
    public synchronized void pause() {
        if (state != PlayerState.PLAY) {
            return;
        }

        Logger.log(TAG, "Pause");
        audioDecoder.pause();
        if (audioTrack != null) {
            audioTrack.pause();
            // Before the flush drops the queued audio, basePts is pulled back by the time still
            // unplayed in the track. playedBytes is then zeroed to match the emptied track.
            basePts -= getLatencyUs();
            audioTrack.flush();
            playedBytes = 0;
        }
        if (soundTouch != null) {
            // Drops samples still held in SoundTouch, so that old audio is not played after a
            // resume or seek.
            soundTouch.clear();
        }
        state = PlayerState.PAUSE;
        needFlush = true;
    }

    /***
     * resume
     */
    public synchronized void resume() {
        if (state != PlayerState.PAUSE) {
            return;
        }

        // Both are reset, so latency counting restarts with the track and the next getPts call
        // latches a new origin.
        playedBytes = 0;
        startTimeUs = -1;
        Logger.log(TAG, "Resume");
        if (audioTrack != null) {
            audioTrack.play();
        }
        audioDecoder.resume();
        state = PlayerState.PLAY;
    }

    /***
     * 停止
     */
    public synchronized void stop() {
        if (state != PlayerState.PLAY && state != PlayerState.PAUSE) {
            return;
        }

        Logger.log(TAG, "Stop");
        audioDecoder.stop();
        if (transcode) {
            // Passes true, the same flag that onDecodeFinished forwards as interrupted.
            audioEncoder.stop(true);
        }
        releaseResources();
    }

    /***
     * 跳转到指定时间（毫秒）
     * @param timeMs
     */
    public synchronized void seekTo(long timeMs) {
        if (state != PlayerState.PLAY && state != PlayerState.PAUSE) {
            return;
        }

        boolean isPlaying = false;
        if (state == PlayerState.PLAY) {
            isPlaying = true;
            pause();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Milliseconds become microseconds: seekTo(1500) seeks the decoder to 1,500,000 us and
        // sets basePts to the same value. A player that was paused stays paused.
        audioDecoder.seekTo(timeMs * 1000);
        basePts = timeMs * 1000;
        if (isPlaying) {
            resume();
        }
    }

    /***
     * 是否在播放
     * @return
     */
    public boolean isPlaying() {
        // Also true while paused; false in INIT and PREPARE.
        return state == PlayerState.PLAY || state == PlayerState.PAUSE;
    }

    /***
     * 设置速度
     * @param speed
     */
    public void setSpeed(float speed) {
        // Applied at once to an existing SoundTouch. Before prepare, it is only stored and later
        // used by createSoundTouch. Any value other than 1 routes writePcm through SoundTouch.
        this.speed = speed;
        if (soundTouch != null) {
            soundTouch.changeTempo(this.speed);
        }
    }

    /***
     * 获取时长（毫秒）
     * @return
     */
    public long getDuration() {
        // Milliseconds, truncated; 0 before prepare or when the format gave no duration.
        return durationUs / 1000;
    }

    private long bytesToUs(long bytes) {
        // Bytes become whole frames (2 bytes per sample per channel), then microseconds scaled by
        // speed. For example, 4096 bytes of stereo at 44100 Hz are 1024 frames: 23219 us at speed
        // 1 and 46439 us at speed 2.
        return (long) (bytes / (channels * 2) * 1000000L * speed / sampleRate);
    }

    private long getLatencyUs() {
        // Subtracts the bytes the track has played (its head position in frames times 2 times
        // channels) from the bytes written while playing, giving the time still queued; it needs a
        // non-null audioTrack.
        return bytesToUs(playedBytes - (audioTrack.getPlaybackHeadPosition() * 2 * channels));
    }

    @Override
    public synchronized long getPts() {
        long pts = 0;

        // The first call after start/resume latches the monotonic clock, in microseconds, as the
        // origin.
        if (startTimeUs == -1) {
            startTimeUs = System.nanoTime() / 1000;
        }

        // The queued latency is subtracted only while the track is playing; pause() has already
        // subtracted it from basePts.
        pts = basePts;
        if (audioTrack != null) {
            if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                pts -= getLatencyUs();
            }
        }

        // The result is the latched clock origin plus the media position, both in microseconds.
        return startTimeUs + pts;
    }

    /***
     * 设置播放错误回调
     * @param errorListener 播放错误侦听器。
     */
    public void setOnErrorListener(OnPlayerErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /***
     * 设置播放、转码完成回调
     * @param completeListener
     */
    public void setOnCompleteListener(OnPlayerCompleteListener completeListener) {
        this.completeListener = completeListener;
    }

    /***
     * 停止播放并释放资源
     */
    public synchronized void release() {
        // stop() acts only from PLAY or PAUSE, and its decoder and encoder free their codecs and
        // extractor. Ones never started are freed here. The state ends at INIT, so prepare must be
        // called again before start.
        stop();
        if (audioDecoder != null) {
            audioDecoder.release();
        }
        if (audioEncoder != null) {
            audioEncoder.release();
        }
        if (audioTrack != null) {
            audioTrack.release();
        }
        // getDuration() returns 0 until a later successful prepare reads a duration.
        durationUs = 0;
        basePts = 0;
        state = PlayerState.INIT;
        Logger.log(TAG, "Release");
    }

    /***
     * 播放完成侦听器
     */
    public interface OnPlayerCompleteListener {
        void onComplete();
    }

    /***
     * 播放错误侦听器。
     */
    public interface OnPlayerErrorListener {
        /***
         * 播放错误侦听回调。
         */
        void onError();
    }

    private AudioDecodeListener decoderListener = new AudioDecodeListener() {
        @Override
        public void onAudioDecode(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            // Restricts the buffer to its valid region before copying it out.
            buffer.position(info.offset);
            buffer.limit(info.offset + info.size);
            if (decodedBuffer == null || decodedBuffer.length != info.size) {
                decodedBuffer = new byte[info.size];
            }
            buffer.get(decodedBuffer);
            // The encoder receives the decoded PCM as decoded; only the copy passed to writePcm
            // goes through SoundTouch.
            if (transcode) {
                audioEncoder.enqueueInput(buffer, info);
            }
            // Each buffer re-anchors basePts to the decoder's current time plus its loop offset,
            // before writePcm advances it by the chunks written.
            basePts = audioDecoder.getCurrentTime() + audioDecoder.getLoopOffset();
            writePcm(decodedBuffer);
        }

        @Override
        public void onDecodeFinished(boolean interrupted) {
            if (transcode) {
                audioEncoder.stop(interrupted);
            }
            pause();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (completeListener != null) {
                        completeListener.onComplete();
                    }
                }
            });
        }

        @Override
        public void onAudioFormatChanged(MediaFormat format) {
            // A new PCM format rebuilds the track and SoundTouch with the new rate and channel
            // count. The track starts playing at once, and the current speed is applied again
            // after initialize().
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
            }
            createAudioTrack();
            if (audioTrack != null) {
                audioTrack.play();
            }
            if (soundTouch != null) {
                soundTouch.clear();
                soundTouch.flush();
            }
            createSoundTouch();
            if (soundTouch != null) {
                soundTouch.initialize();
                soundTouch.changeTempo(speed);
            }
        }
    };

    private AudioEncodeListener encoderListener = new AudioEncodeListener() {
        @Override
        public void onAudioEncode(ByteBuffer buffer, MediaCodec.BufferInfo info) {
            // Empty outputs and frames timed before the last written frame are skipped; a frame
            // with an equal time is kept.
            if (info.size == 0 || info.presentationTimeUs < lastPtsUs) {
                return;
            }
            buffer.position(info.offset);
            buffer.limit(info.offset + info.size);
            if (encodedBuffer == null || encodedBuffer.length != info.size) {
                encodedBuffer = new byte[info.size];
            }
            buffer.get(encodedBuffer);
            // Each AAC frame is preceded by a 7-byte ADTS header built from the sample rate, the
            // channel count and the payload size.
            MediaUtil.generateAdts(adtsHeader, sampleRate, channels, info.size);
            try {
                bufStream.write(adtsHeader, 0, adtsHeader.length);
                bufStream.write(encodedBuffer, 0, encodedBuffer.length);
            } catch (IOException e) {
                e.printStackTrace();
            }
            lastPtsUs = info.presentationTimeUs;
        }

        // No action is taken on an encoder format change or when encoding finishes.
        @Override
        public void onAudioFormatChange(MediaFormat format) {
        }

        @Override
        public void onEncodeFinished(boolean interrupted) {
        }
    };
}
