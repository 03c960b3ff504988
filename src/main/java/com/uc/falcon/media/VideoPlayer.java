/*
 * Plays a media file by decoding its audio and video tracks with separate extractors and codecs,
 * each on the thread of an AudioDecoder or VideoDecoder. Audio callbacks write PCM into an
 * AudioTrack and report progress. Video frames are rendered to the surface and then paced against
 * a clock made of startNanos and timeBaseUs. When the leading track ends, audio if present and
 * otherwise video, both decoders rewind to zero and completion fires, so playback loops. Calls go
 * setDataSource or setFileDescriptor, setSurface, prepare, play, then stop and release, as tracked
 * by PlayState.
 */
package com.uc.falcon.media;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Video Player.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class VideoPlayer implements Player {
    /**
     * Monitor the video thread sleeps on in waitFor; notifyWaiters wakes it early on stop and
     * seek.
     */
    private final Object waitLock = new Object();
    private ReentrantLock lock = new ReentrantLock();
    private String dataSource;
    private String bgMusicPath;

    /**
     * Receives errorCode from play, or 4 when play is called outside PREPARE.
     */
    private IndexFilter eventListener;
    private ProgressListener progressListener;
    private Callback2 completionListener;

    private AudioTrack audioTrack;

    private AudioDecoder audioDecoder;

    private VideoDecoder videoDecoder;
    private MediaCodec videoMediaCodec;
    private MediaExtractor videoMediaExtractor;
    private MediaCodec audioMediaCodec;
    private MediaExtractor audioMediaExtractor;
    private MediaPlayer bgMusicPlayer;

    /**
     * Only set when the track format has durationUs; progress is computed against videoDurationUs.
     */
    private long audioDurationUs;
    private long videoDurationUs;

    private Surface surface;
    private boolean hasAudio;
    private boolean hasVideo;
    private int audioBufferSize;
    private int width;
    private int height;
    private long timeBaseUs;     //当前播放视频Pts与PlayingTime的偏移量
    private long lastPtsUs;
    /**
     * pts of the last audio buffer written; onBuffer skips buffers earlier than it, and the seek
     * helpers set it to their target.
     */
    private long positionUs;
    private long startNanos;     //当前播放起点的systemNano
    /**
     * Reused across audio callbacks while the decoded buffer size stays the same.
     */
    private byte[] pcmBuffer;
    /**
     * Also used as a monitor. When true, the next frame skips pacing, records its pts and wakes
     * the threads waiting on it.
     */
    private final AtomicBoolean frameWaiting = new AtomicBoolean(false);

    private PlayState state = PlayState.INIT;
    /**
     * 0 means prepared, 1 no usable track, 2 the video decoder could not be created, 3 the audio
     * decoder could not be created or configured.
     */
    private int errorCode = 0;
    private float volume = 1.0f;
    private boolean hasBgMusic;
    private float bgVolume = 1.f;


    private FileDescriptor fileDescriptor = null;  //文件描述符数据源
    private long fdOffset = 0;
    private long fdLength = 0;

    private long bgMusicPositionMs;


    /**
     * Runs on the audio decode thread.
     */
    private AudioDecoder.AudioDecodeListener audioListener = new AudioDecoder.AudioDecodeListener() {
        @Override
        public void onBuffer(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo) {
            // After a seek to 5000000 µs, decoded buffers stamped before 5000000 are dropped, so
            // sound resumes at the target.
            if (bufferInfo.presentationTimeUs >= positionUs) {
                buffer.position(bufferInfo.offset);
                buffer.limit(bufferInfo.offset + bufferInfo.size);
                if (pcmBuffer == null || pcmBuffer.length != bufferInfo.size) {
                    pcmBuffer = new byte[bufferInfo.size];
                }
                buffer.get(pcmBuffer);
                writeAudio(pcmBuffer);

                positionUs = bufferInfo.presentationTimeUs;
                if (progressListener != null) {
                    // Example: 2500000 µs played of a 10000000 µs video gives 0.25.
                    double progress = (double) VideoPlayer.this.positionUs / videoDurationUs;
                    progressListener.onProgress(progress);
                }
            }

        }

        @Override
        public void onFormatChanged(MediaFormat format) {
            // The decoder's actual output rate and channel count replace the AudioTrack built from
            // the container format in prepare.
            int sampleRate = format.getInteger("sample-rate");
            int channelCount = format.getInteger("channel-count");
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
            }
            setupAudioTrack(channelCount, sampleRate);
            if (audioTrack != null) {
                audioTrack.play();
            }
        }

        @Override
        public void onEndOfStream(boolean timeout) {
            Log.d("MagicPlayer", "音频解码结束");
            if (hasAudio) {
                // 有音轨时由音频驱动循环播放，回到起点
                seekAudioAndMusic(0);
                seekVideo(0);

                if (completionListener != null) {
                    completionListener.onComplete();
                }
            }
        }
    };

    /**
     * Runs on the video decode thread after the frame has already gone to the surface.
     */
    private VideoDecoder.VideoFrameListener videoListener = new VideoDecoder.VideoFrameListener() {
        @Override
        public void onFrame(MediaCodec.BufferInfo bufferInfo) {
            synchronized (frameWaiting) {
                if (!frameWaiting.get()) {
                    // A false result only means no progress report; the frame has been rendered
                    // regardless.
                    if (!shouldPresentFrame(bufferInfo)) {
                        return;
                    }
                } else {
                    lastPtsUs = bufferInfo.presentationTimeUs;
                    frameWaiting.set(false);
                    frameWaiting.notifyAll();
                }
            }
            if (!hasAudio) {
                if (progressListener != null){
                    double progress = (double) bufferInfo.presentationTimeUs / videoDurationUs;
                    progressListener.onProgress(progress);
                }
            }
        }

        @Override
        public void onEndOfStream(boolean timeout) {
            Log.d("MagicPlayer", "视频解码结束");
            if (!hasAudio) {
                // Without audio, the video end drives the loop; seekVideoAndMusic uses flushTo
                // because this runs on the video decode thread.
                seekVideoAndMusic(0);
                seekAudio(0);
                if (completionListener != null) {
                    completionListener.onComplete();
                }
            }

            // Releases anyone waiting for a frame that will no longer arrive.
            synchronized (frameWaiting) {
                if (frameWaiting.get()) {
                    frameWaiting.set(false);
                    frameWaiting.notifyAll();
                }
            }
        }
    };

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public final void setFileDescriptor(FileDescriptor fd, long offset, long length) {
        this.fileDescriptor = fd;
        this.fdOffset = offset;
        this.fdLength = length;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    /**
     * 准备播放前的必要参数初始化
     */
    public synchronized void prepare() {
        // Both tracks come from separate extractors, so each decoder owns its own read position.
        Log.d("MagicPlayer", "Prepare");
        errorCode = 0;

        MediaExtractor audioExtractor = null;
        int audioIndex = -1;
        try {
            // Audio is opened from dataSource; only the video extractor uses the file descriptor
            // when one is set.
            audioExtractor = MediaUtils.openFile(dataSource);
            audioIndex = MediaUtils.selectAudioTrack(audioExtractor);
            if (audioIndex != -1) {
                hasAudio = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        MediaExtractor extractor = null;
        int videoIndex = -1;
        try {
            if (fileDescriptor != null) {
                extractor = MediaUtils.openFileDescriptor(fileDescriptor, fdOffset, fdLength);
            } else {
                extractor = MediaUtils.openFile(dataSource);
            }
            videoIndex = MediaUtils.selectVideoTrack(extractor);
            if (videoIndex != -1) {
                hasVideo = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With neither track found, state stays INIT and play reports error 1.
        if (audioIndex == -1 && videoIndex == -1) {
            Log.d("MagicPlayer", "Prepare fail, no track");
            errorCode = 1;
            return;
        }

        if (hasVideo) {
            // analysis video
            MediaFormat videoFormat = extractor.getTrackFormat(videoIndex);
            width = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
            height = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
            if (videoFormat.containsKey("rotation-degrees")) {
                // swap the dimensions of rotated video
                int rotation = videoFormat.getInteger("rotation-degrees");
                // Example: a 1920x1080 track with rotation-degrees 90 reports width 1080 and
                // height 1920.
                if (rotation == 90 || rotation == 270) {
                    width = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
                    height = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
                }
            }
            videoDurationUs = videoFormat.getLong("durationUs");

            // create and configure video decoder
            String inputMime = MediaUtils.getMimeType(videoFormat);
            MediaCodec mediaCodec;
            try {
                mediaCodec = MediaCodec.createDecoderByType(inputMime);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("MagicPlayer", "Prepare fail, can not init video decode MediaCodec");
                errorCode = 2;
                return;
            }
            // setSurface must be called before prepare, since the codec renders frames straight
            // into this surface.
            mediaCodec.configure(videoFormat, surface, null, 0);
            videoDecoder = new VideoDecoder(extractor, mediaCodec);
            videoDecoder.setFrameListener(videoListener);
            videoMediaCodec = mediaCodec;
            videoMediaExtractor = extractor;
        }

        if (hasAudio) {
            // hasAudio implies audioIndex was found on a non-null audioExtractor.
            MediaFormat audioFormat = audioExtractor.getTrackFormat(audioIndex);

            if (audioFormat.containsKey("durationUs")) {
                audioDurationUs = audioFormat.getLong("durationUs");
            }

            String inputMime = MediaUtils.getMimeType(audioFormat);
            MediaCodec mediaCodec;
            try {
                mediaCodec = MediaCodec.createDecoderByType(inputMime);
                mediaCodec.configure(audioFormat, null, null, 0);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("MagicPlayer", "Prepare fail, can not init video decode MediaCodec");
                errorCode = 3;
                return;
            }

            int sampleRate = audioFormat.getInteger("sample-rate");
            int channelCount = audioFormat.getInteger("channel-count");
            setupAudioTrack(channelCount, sampleRate);

            audioDecoder = new AudioDecoder(audioExtractor, mediaCodec);
            audioDecoder.setListener(audioListener);
            audioMediaCodec = mediaCodec;
            audioMediaExtractor = audioExtractor;
        }

        if (hasBgMusic) {
            Log.d("MagicPlayer", "prepare bg music");
            bgMusicPlayer = new MediaPlayer();
            try {
                bgMusicPlayer.setLooping(true);
                bgMusicPlayer.setDataSource(bgMusicPath);
                bgMusicPlayer.setVolume(bgVolume, bgVolume);
                bgMusicPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reached only when no step above returned early; play requires this state.
        state = PlayState.PREPARE;
    }

    public int getVideoWidth() {
        return width;
    }

    public int getVideoHeight() {
        return height;
    }

    /**
     * 播放
     */
    public synchronized void play() {
        Log.d("MagicPlayer", "Start");
        // A failed prepare is reported here instead of starting anything.
        if (errorCode != 0) {
            if (eventListener != null) {
                eventListener.accept(errorCode);
            }
        } else if (state != PlayState.PREPARE) {
            if (eventListener != null) {
                eventListener.accept(4);
            }
        } else {
            // The audio decoder is started before the AudioTrack plays so PCM can arrive as
            // playback begins.
            if (hasAudio) {
                if (audioDecoder != null) {
                    audioDecoder.start();
                }
                if (audioTrack != null) {
                    audioTrack.play();
                }
            }
            if (hasVideo) {
                if (videoDecoder != null) {
                    videoDecoder.start();
                }
            }
            if (hasBgMusic) {
                if (bgMusicPlayer != null) {
                    Log.d("MagicPlayer", "start bg music");
                    bgMusicPlayer.start();
                    bgMusicPlayer.seekTo((int) bgMusicPositionMs);
                }
            }
            state = PlayState.PLAY;
            // The clock is reset after the decoders start: a frame with pts 0 has dt 0 and is
            // shown at once, and later frames wait relative to now.
            startNanos = System.nanoTime();
            timeBaseUs = 0;
            positionUs = 0;
        }
    }

    public synchronized void stop() {
        Log.d("MagicPlayer", "Stop");
        // Only PLAY or PAUSE have running decoders to stop; the state returns to PREPARE.
        if (state == PlayState.PLAY || state == PlayState.PAUSE) {
            if (hasAudio) {
                if (audioDecoder != null) {
                    audioDecoder.stop();
                }
                if (audioTrack != null) {
                    audioTrack.stop();
                }
            }
            if (hasVideo) {
                // Waking the video thread out of waitFor first lets its decoder's join return
                // without waiting out a frame delay; removing the listener stops further pacing
                // and callbacks.
                notifyWaiters();
                if (videoDecoder != null) {
                    videoDecoder.setFrameListener(null);
                    videoDecoder.stop();
                }
            }
            if (hasBgMusic) {
                if (bgMusicPlayer != null) {
                    bgMusicPlayer.stop();
                }
            }
            state = PlayState.PREPARE;
        }
    }

    public synchronized void release() {
        // stop runs first so the decode threads have finished before their codecs and extractors
        // are released.
        stop();
        Log.d("MagicPlayer", "Release");
        if (state == PlayState.PREPARE) {
            if (hasAudio) {
                if (audioTrack != null) {
                    audioTrack.release();
                }
                if (audioMediaCodec != null) {
                    audioMediaCodec.release();
                    audioMediaCodec = null;
                }
                if (audioMediaExtractor != null) {
                    audioMediaExtractor.release();
                    audioMediaExtractor = null;
                }
                audioDecoder = null;
            }
            if (hasVideo) {
                if (videoMediaCodec != null) {
                    videoMediaCodec.release();
                    videoMediaCodec = null;
                }
                if (videoMediaExtractor != null) {
                    videoMediaExtractor.release();
                    videoMediaExtractor = null;
                }
                videoDecoder = null;
            }

            if (hasBgMusic) {
                if (bgMusicPlayer != null) {
                    bgMusicPlayer.release();
                }
            }
            state = PlayState.INIT;
        }
    }

    private void setupAudioTrack(int channelCount, int sampleRate) {
        int channelConfig;
        // One channel maps to mono, two to stereo, and any other count falls back to mono.
        if (channelCount == 1) {
            channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        } else if (channelCount == 2) {
            channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        } else {
            channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        }

        // The buffer is sized for at least 44100 Hz: 22050 Hz input gets a 44100 Hz sized buffer,
        // 48000 Hz input its own rate.
        int minRate = 44100;
        if (sampleRate > minRate) {
            minRate = sampleRate;
        }
        int minBufferSize = AudioTrack.getMinBufferSize(minRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        if (minBufferSize <= 0) {
            // getMinBufferSize returns a negative error code on failure; the fallback holds 100 ms
            // of 16-bit PCM, e.g. 44100 × 2 channels × 2 bytes × 100 / 1000 = 17640 bytes.
            minBufferSize = minRate * channelCount * 2 * 100 / 1000; //Bytes buffer to hold 100ms pcm data
        }
        // Also caps the chunk size used by writeAudio.
        audioBufferSize = minBufferSize;
        // The track itself plays at the real sampleRate, not at minRate.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT,
                minBufferSize,
                AudioTrack.MODE_STREAM);
        audioTrack.setStereoVolume(volume, volume);

    }

    private void writeAudio(byte[] buffer) {
        // Writes in chunks no larger than audioBufferSize, e.g. 8192 bytes with a 3528-byte buffer
        // go as 3528, 3528 and 1136. Writes to a MODE_STREAM track block until queued, which holds
        // the audio decode thread to playback speed.
        int offset = 0;
        int length = buffer.length;
        do {
            int writeLength = length <= audioBufferSize ? length : audioBufferSize;
            if (audioTrack != null) {
                audioTrack.write(buffer, offset, writeLength);
            }
            length -= writeLength;
            offset += writeLength;
        } while (length > 0);
    }

    private boolean shouldPresentFrame(MediaCodec.BufferInfo info) {
        // dt is the frame's media time since the clock origin timeBaseUs, and correctDt is how far
        // it is ahead of the elapsed wall time. Example: pts 1000000 µs, timeBaseUs 0 and 960 ms
        // elapsed give 40000 µs, so it waits 40 ms.
        lastPtsUs = info.presentationTimeUs;
        long currentNanos = System.nanoTime();
        long playTimeNanos = currentNanos - startNanos;

        // Timestamp of video queue
        long dt = lastPtsUs - timeBaseUs;
        long correctDt = dt - (playTimeNanos / 1000);
        long waitTimeMs = (correctDt) / 1000;  //need wait time
        if (dt == 0) {
            //这一帧即为时间原点，直接显示
            return true;
        }

        // Division truncates toward zero, so a frame up to 999 µs late still gives 0 and counts as
        // on time; only a full millisecond or more late returns false.
        if (waitTimeMs < 0) {     //frame is late, drop it
            return false;
        } else if (waitTimeMs == 0) {
            return true;
        } else {
            waitFor(waitTimeMs);
        }
        return true;
    }

    /**
     * Called only with a positive time, since wait(0) would block until notified.
     */
    private void waitFor(long waitTimeMS) {
        synchronized (waitLock) {
            try {
                waitLock.wait(waitTimeMS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyWaiters() {
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
    }

    /**
     * 仅同步音轨
     */
    private void seekAudio(long positionUs) {
        // Uses the blocking seek handoff, so it must run off the audio decode thread.
        if (hasAudio) {
            if (audioDecoder != null) {
                audioDecoder.seek(positionUs);
            }
            this.positionUs = positionUs;
        }
    }

    /**
     * 同步音轨与背景音乐
     */
    private void seekAudioAndMusic(long positionUs) {
        // Uses flushTo, so it can run on the audio decode thread itself.
        if (hasAudio) {
            if (audioDecoder != null) {
                audioDecoder.flushTo(positionUs);
            }
            this.positionUs = positionUs;
        }
        if (hasBgMusic) {
            if (bgMusicPlayer != null) {
                bgMusicPlayer.seekTo((int) bgMusicPositionMs);
            }
        }
    }

    /**
     * 仅同步视频轨
     */
    private void seekVideo(long positionUs) {
        if (hasVideo) {
            // Waking the video thread from waitFor first lets it reach handleSeek while this
            // caller blocks in seek.
            notifyWaiters();
            if (videoDecoder != null) {
                videoDecoder.seek(positionUs);
            }
            // Restarting the clock at the target means the first frame stamped at the target has
            // dt 0 and shows at once.
            startNanos = System.nanoTime();
            this.timeBaseUs = positionUs;
        }
    }

    /**
     * 同步视频轨与背景音乐
     */
    private void seekVideoAndMusic(long positionUs) {
        // Uses flushTo, so it can run on the video decode thread itself.
        if (hasVideo) {
            if (videoDecoder != null) {
                videoDecoder.flushTo(positionUs);
            }
            startNanos = System.nanoTime();
            this.timeBaseUs = positionUs;
        }
        if (hasBgMusic) {
            if (bgMusicPlayer != null) {
                bgMusicPlayer.seekTo((int) bgMusicPositionMs);
            }
        }
    }

    public void setVolume(float volume) {
        // Stored so an AudioTrack rebuilt in setupAudioTrack picks it up, and applied at once to
        // the current track.
        this.volume = volume;
        if (audioTrack != null) {
            audioTrack.setStereoVolume(volume, volume);
        }
    }

    private enum PlayState {
        INIT, PREPARE, PLAY, PAUSE
    }
}
