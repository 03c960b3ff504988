/*
 * Adapts android.media.MediaPlayer to the Player interface, forwarding each control call behind a
 * null guard and returning 0 or false from getters when no player is held. Listener setters wrap
 * the caller's listener in a framework callback that reports SystemPlayer.this, and the
 * status-code getters return the framework's MEDIA_ERROR_IO and buffering info constants. Calls
 * must follow the framework player's state machine: set a data source, then call prepareAsync, and
 * call start only after the prepared callback. Statistics, external values, frame capture, mute,
 * stop and several settings are empty here.
 */
package com.uc.vadda.mediaplayer.output;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Map;

public class SystemPlayer implements Player {

    /**
     * Created in either constructor and never reassigned, so one SystemPlayer always drives one
     * framework player.
     */
    private MediaPlayer player;

    public SystemPlayer() {
        player = new MediaPlayer();
    }

    /**
     * The context is not used; the framework player is created exactly as in the no-argument
     * constructor, and a context reaches the framework only through the Uri overload of
     * setDataSource.
     */
    public SystemPlayer(Context context) {
        player = new MediaPlayer();
    }

    @Override
    public void reset() {
        if (player != null) {
            player.reset();
        }
    }

    @Override
    public void setDataSource(String path) throws IOException {
        if (player != null) {
            player.setDataSource(path);
        }
    }

    @Override
    public void setDataSource(Context context, Uri url, Map<String, String> headers) throws IOException {
        if (player != null) {
            player.setDataSource(context, url, headers);
        }
    }

    @Override
    public int getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        return player != null ? player.getDuration() : 0;
    }

    @Override
    public boolean isPlaying() {
        return player != null ? player.isPlaying() : false;
    }

    @Override
    public void seekTo(int msec) {
        if (player != null) {
            player.seekTo(msec);
        }
    }

    @Override
    public void start() {
        if (player != null) {
            player.start();
        }
    }

    @Override
    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    /**
     * After release the framework player cannot be reused, yet the field still points at it, so
     * later calls reach the released object; create a new SystemPlayer for further playback.
     */
    @Override
    public void release() {
        if (player != null) {
            player.release();
        }
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        if (player != null) {
            player.setScreenOnWhilePlaying(screenOn);
        }
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        if (player != null) {
            player.setDisplay(sh);
        }
    }

    /**
     * The annotation only tells lint that MediaPlayer.setSurface needs Ice Cream Sandwich or
     * later; it adds no runtime version check.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void setSurface(Surface surface) {
        if (player != null) {
            player.setSurface(surface);
        }
    }

    @Override
    public void prepareAsync() {
        if (player != null) {
            player.prepareAsync();
        }
    }

    @Override
    public int getVideoWidth() {
        return player != null ? player.getVideoWidth() : 0;
    }

    @Override
    public int getVideoHeight() {
        return player != null ? player.getVideoHeight() : 0;
    }

    /**
     * The listener must be non-null when preparation finishes, since the callback calls it without
     * a check; start is normally issued once this fires.
     */
    @Override
    public void setOnPreparedListener(final PreparedListener listener) {
        if (player != null) {
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer arg0) {
                    listener.onPrepared(SystemPlayer.this);
                }
            });
        }
    }

    @Override
    public void setOnCompletionListener(final CompletionListener listener) {
        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer arg0) {
                    listener.onCompletion(SystemPlayer.this);
                }
            });
        }
    }

    @Override
    public void setOnBufferingUpdateListener(final BufferingUpdateListener listener) {
        if (player != null) {
            player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    listener.onBufferingUpdate(SystemPlayer.this, percent);
                }
            });
        }
    }

    /**
     * The listener's boolean becomes the framework callback's result; under the framework's rules,
     * returning false there makes it also deliver the completion callback.
     */
    @Override
    public void setOnErrorListener(final ErrorListener listener) {
        if (player != null) {
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    return listener.onError(SystemPlayer.this, what, extra);
                }
            });
        }
    }

    @Override
    public void setOnInfoListener(final InfoListener listener) {
        if (player != null) {
            player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    return listener.onInfo(SystemPlayer.this, what, extra);
                }
            });
        }
    }

    /**
     * Maps to setAudioStreamType, which takes an AudioManager stream constant and only takes
     * effect if set before prepareAsync.
     */
    @Override
    public void setAudioStream(int streamType) {
        if (player != null) {
            player.setAudioStreamType(streamType);
        }
    }

    @Override
    public void setOnVideoSizeChangedListener(final VideoSizeChangedListener listener) {
        if (player != null) {
            player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    // Null listeners are allowed here and in the seek-complete adapter; the event
                    // is then dropped instead of throwing.
                    if (listener != null) {
                        listener.onVideoSizeChanged(SystemPlayer.this, width, height);
                    }
                }
            });
        }
    }

    @Override
    public void setOnSeekCompleteListener(final SeekCompleteListener listener) {
        if (player != null) {
            player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    if (listener != null) {
                        listener.onSeekComplete(SystemPlayer.this);
                    }
                }
            });
        }
    }

    /**
     * Returns the framework's constants whenever a player is held, matching the what codes it
     * passes to the error and info callbacks; 0 is returned only when no player is held.
     */
    @Override
    public int getErrorIoCode() {
        if (player != null) {
            return MediaPlayer.MEDIA_ERROR_IO;
        } else {
            return 0;
        }
    }

    @Override
    public int getBufferingStartCode() {
        if (player != null) {
            return MediaPlayer.MEDIA_INFO_BUFFERING_START;
        } else {
            return 0;
        }
    }

    @Override
    public int getBufferingEndCode() {
        if (player != null) {
            return MediaPlayer.MEDIA_INFO_BUFFERING_END;
        } else {
            return 0;
        }
    }

    /**
     * Accepted and ignored, like setBufferSize, setMuted, stop and setUserAgent below; none of
     * them reaches the framework player.
     */
    @Override
    public void setStartPosition(long pos) {
    }

    @Override
    public void setBufferSize(int size) {
    }

    @Override
    public void setMuted(boolean muted) {
    }

    /**
     * Always 0 regardless of playback state.
     */
    @Override
    public float getPlaybackSpeed() {
        return 0;
    }

    @Override
    public void stop() {
    }

    @Override
    public void setUserAgent(String value) {
    }

    /**
     * Always null, so frame capture is available only through ApolloPlayer.
     */
    @Override
    public Bitmap getCurrentFrame() {
        return null;
    }

    /**
     * The statistic and external-value listeners are discarded; nothing from the framework player
     * is ever routed to them.
     */
    @Override
    public void setStatisticHelper(StatisticListener l) {
    }

    @Override
    public void setExternalValueListener(ExternalValueListener l) {
    }

    /**
     * Uses the framework's own looping setter, where ApolloPlayer sets a string option instead.
     */
    @Override
    public void setLooping(boolean looping) {
        if (player != null) {
            player.setLooping(looping);
        }
    }
}
