/*
 * Plays a video file with MediaPlayer into an external OES texture so a GL thread can sample its
 * decoded frames. The usual order is prepareSurface on the GL thread, then setDataSource to read
 * the display size, then startPreparing; onPrepared starts playback and sets the prepared flag
 * that seekTo and restart check. The SurfaceTexture callback raises frameAvailable under
 * frameLock, and updateTexture latches that frame into the texture. start, pause and release post
 * their player calls through ThreadHelper rather than running them on the caller's thread.
 */
package com.garbeto.media.render;

import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.view.Surface;

import java.io.IOException;

public class VideoTexturePlayer implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener {
    private String dataSource;
    private MediaPlayer mediaPlayer;
    private MediaMetadataRetriever metadataRetriever;
    private Surface surface;
    private int videoWidth;
    private int videoHeight;
    private SurfaceTexture previewTexture;
    private int textureId = -1;
    private boolean frameAvailable = false;
    private boolean frameUpdated = false;
    private final Object frameLock = new Object();
    private boolean prepared;

    public VideoTexturePlayer() {
        mediaPlayer = new MediaPlayer();
        metadataRetriever = new MediaMetadataRetriever();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setLooping(false);
    }

    /**
     * Needs a current GL context. The OES target is used only when requested and the SDK is at
     * least 15; otherwise the texture is GL_TEXTURE_2D.
     */
    public static int createTexture(boolean isOesTexture) {
        int texTarget = GLES20.GL_TEXTURE_2D;
        if (Build.VERSION.SDK_INT >= 15 && isOesTexture) {
            texTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        }
        int[] values = new int[1];
        GLES20.glGenTextures(1, values, 0);
        GLES20.glBindTexture(texTarget, values[0]);
        GLES20.glTexParameterf(texTarget, GLES20.GL_TEXTURE_MIN_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameterf(texTarget, GLES20.GL_TEXTURE_MAG_FILTER,
                GLES20.GL_LINEAR);
        GLES20.glTexParameteri(texTarget, GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(texTarget, GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE);
        return values[0];
    }

    /**
     * Must run before startPreparing, which returns without doing anything while surface is still
     * null.
     */
    public void prepareSurface() {
        textureId = VideoTexturePlayer.createTexture(true);
        previewTexture = new SurfaceTexture(textureId);
        surface = new Surface(previewTexture);
        previewTexture
                .setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                    @Override
                    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                        synchronized (frameLock) {
                            frameAvailable = true;
                        }
                    }
                });
    }

    /**
     * Returns false when any metadata key is missing or not a number, since parseInt then throws.
     * Width and height may already have been set before the failure.
     */
    public boolean setDataSource(String dataSource) {
        this.dataSource = dataSource;
        try {
            metadataRetriever.setDataSource(dataSource);
            videoWidth = Integer.parseInt(metadataRetriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            videoHeight = Integer.parseInt(metadataRetriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            if (Build.VERSION.SDK_INT >= 17) {
                int rotation = Integer.parseInt(metadataRetriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                // Rotations of 90 or 270 swap the axes to give the displayed size. For example,
                // 1920x1080 with a rotation of 90 yields width 1080 and height 1920.
                if (rotation % 180 != 0) {
                    int tmp = videoHeight;
                    videoHeight = videoWidth;
                    videoWidth = tmp;
                }
            }
            return true;
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * Latches a frame only when the listener has flagged one, and returns textureId in every case.
     * Before prepareSurface runs, that value is -1.
     */
    public int updateTexture() {
        if (frameAvailable) {
            synchronized (frameLock) {
                previewTexture.updateTexImage();
                frameUpdated = true;
                // frameUpdated stays true from here on; only restart clears it.
                frameAvailable = false;
            }
        }
        return textureId;
    }

    /**
     * prepareAsync returns before preparation is done, and playback begins later in onPrepared. An
     * IOException from setDataSource reaches the caller.
     */
    public void startPreparing() throws IOException {
        if (dataSource == null || surface == null) {
            return;
        }
        mediaPlayer.setDataSource(dataSource);
        mediaPlayer.setSurface(surface);
        mediaPlayer.prepareAsync();
    }

    public void pause() {
        // isPlaying is checked on the calling thread, while the pause itself runs later on the
        // posted thread.
        if (mediaPlayer.isPlaying()) {
            ThreadHelper.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    mediaPlayer.pause();
                }
            });
        }
    }

    public void start() {
        ThreadHelper.getInstance().post(new Runnable() {
            @Override
            public void run() {
                mediaPlayer.start();
            }
        });
    }

    public void release() {
        ThreadHelper.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // Only a prepared player is stopped. The flag is cleared first, so a second release
                // does not stop it again. One still preparing, or never prepared, is released too,
                // and so is the metadata retriever.
                if (prepared) {
                    prepared = false;
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                try {
                    metadataRetriever.release();
                } catch (Exception ignore) {
                }
            }
        });
    }

    public void seekTo(int position) {
        // Seeks made before preparation finishes are dropped.
        if (prepared) {
            mediaPlayer.seekTo(position);
        }
    }

    public SurfaceTexture getSurfaceTexture() {
        return this.previewTexture;
    }

    public boolean isFrameUpdated() {
        return this.frameUpdated;
    }

    public int getVideoWidth() {
        return this.videoWidth;
    }

    public int getVideoHeight() {
        return this.videoHeight;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The player starts as soon as it is prepared. The prepared flag is set only after start
        // returns.
        mp.start();
        prepared = true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

    }

    public void restart() {
        if (prepared) {
            // Rewinds to the start and clears frameUpdated, so a caller polling isFrameUpdated can
            // wait for the next latched frame. Audio is muted before playback resumes.
            mediaPlayer.seekTo(0);
            frameUpdated = false;
            setMuted(true);
            mediaPlayer.start();
        }
    }

    public void setMuted(boolean muted) {
        if (muted) {
            mediaPlayer.setVolume(0, 0);
        } else {
            mediaPlayer.setVolume(1, 1);
        }
    }
}
