/*
 * Adapts the imported Apollo MediaPlayer to the Player interface so callers can drive it the same
 * way as the framework-backed SystemPlayer. Each control call is forwarded to the wrapped player
 * behind a null guard. Each getter returns 0, false or null in place of a value when no player is
 * held. Listener setters wrap the caller's Player-level listener in a library callback that
 * reports ApolloPlayer.this instead of the library object, so callers only ever see the Player
 * type. Looping goes through a string option, the status codes are fixed literals, and several
 * Player methods are accepted but do nothing.
 */
package com.uc.vadda.mediaplayer.output;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.UCMobile.Apollo.IVideoStatistic;
import com.UCMobile.Apollo.MediaPlayer;

import java.util.HashMap;
import java.util.Map;

public class ApolloPlayer implements Player {

    /**
     * The only state: it is assigned once in the constructor and read by every forwarding method,
     * so all calls on one ApolloPlayer act on the same library instance.
     */
    private MediaPlayer player;

    /**
     * The context goes straight to the library player; PlayerFactory.createApolloPlayer passes in
     * the application context rather than the caller's.
     */
    public ApolloPlayer(Context context) {
        player = new MediaPlayer(context);
    }

    @Override
    public void reset() {
        if (player != null) {
            player.reset();
        }
    }

    @Override
    public void setDataSource(String path) {
        if (player != null) {
            player.setDataSource(path);
        }
    }

    @Override
    public void setDataSource(Context context, Uri url, Map<String, String> headers) {
        if (player != null) {
            player.setDataSource(context, url, headers);
        }
    }

    @Override
    public int getCurrentPosition() {
        // Returns 0 when no player is held, so a caller cannot tell that case from a position of
        // zero.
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
     * The listener is checked for null neither here nor in the callback, so it must be non-null
     * when the prepared event fires; the video-size and seek-complete setters below tolerate null
     * instead.
     */
    @Override
    public void setOnPreparedListener(final PreparedListener listener) {
        if (player != null) {
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer arg0) {
                    listener.onPrepared(ApolloPlayer.this);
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
                    listener.onCompletion(ApolloPlayer.this);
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
                    listener.onBufferingUpdate(ApolloPlayer.this, percent);
                }
            });
        }
    }

    /**
     * Whatever boolean the Player listener returns is passed back unchanged to the library as the
     * result of its callback.
     */
    @Override
    public void setOnErrorListener(final ErrorListener listener) {
        if (player != null) {
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    return listener.onError(ApolloPlayer.this, what, extra);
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
                    return listener.onInfo(ApolloPlayer.this, what, extra);
                }
            });
        }
    }

    /**
     * The stream type is forwarded without any conversion to the library's setAudioTrack.
     */
    @Override
    public void setAudioStream(int streamType) {
        if (player != null) {
            player.setAudioTrack(streamType);
        }
    }

    @Override
    public void setOnVideoSizeChangedListener(final VideoSizeChangedListener listener) {
        if (player != null) {
            player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    // Unlike the prepared, completion, buffering, error and info adapters, this
                    // one checks the listener on each event, so passing null registers a callback
                    // that silently drops size changes.
                    if (listener != null) {
                        listener.onVideoSizeChanged(ApolloPlayer.this, width, height);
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
                        listener.onSeekComplete(ApolloPlayer.this);
                    }
                }
            });
        }
    }

    @Override
    public int getErrorIoCode() {
        // Returns the literal whenever a player is held and 0 otherwise; the two buffering-code
        // getters below follow the same pattern, while SystemPlayer returns framework constants
        // instead.
        if (player != null) {
            return -1004;
        } else {
            return 0;
        }
    }

    @Override
    public int getBufferingStartCode() {
        if (player != null) {
            return 701;
        } else {
            return 0;
        }
    }

    @Override
    public int getBufferingEndCode() {
        if (player != null) {
            return 702;
        } else {
            return 0;
        }
    }

    /**
     * Accepted and ignored; setBufferSize, setMuted, stop and setUserAgent below are likewise
     * empty and forward nothing to the library player.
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
     * Always returns 0, whether or not a player is held.
     */
    @Override
    public float getPlaybackSpeed() {
        return 0;
    }

    @Override
    public void stop() {
    }

    @Override
    public void setUserAgent(String userAgent) {
    }

    /**
     * Unlike SystemPlayer, which always returns null, this hands back whatever frame bitmap the
     * library produces.
     */
    @Override
    public Bitmap getCurrentFrame() {
        if (player != null) {
            return player.getCurrentFrame();
        } else {
            return null;
        }
    }

    /**
     * A null listener is tolerated: the adapter is still registered and answers false to every
     * upload request instead of failing.
     */
    @Override
    public void setStatisticHelper(final StatisticListener l) {
        if (player != null) {
            player.setStatisticHelper(new IVideoStatistic() {
                @Override
                public boolean upload(HashMap<String, String> arg0) {
                    if (l != null) {
                        return l.upload(arg0);
                    }

                    return false;
                }
            });
        }
    }

    /**
     * Each request is answered by the caller's listener when one is given; with null the adapter
     * answers 0, 0.0f or null for int, float and string requests respectively.
     */
    @Override
    public void setExternalValueListener(final ExternalValueListener l) {
        if (player != null) {
            player.setExternalValueListener(new MediaPlayer.IRequestExternalValueListener() {
                @Override
                public int getIntValue(int reqType, String key) {
                    if (l != null) {
                        return l.getIntValue(reqType, key);
                    }

                    return 0;
                }

                @Override
                public float getFloatValue(int reqType, String key) {
                    if (l != null) {
                        return l.getFloatValue(reqType, key);
                    }

                    return 0.0f;
                }

                @Override
                public String getStringValue(int reqType, String key) {
                    if (l != null) {
                        return l.getStringValue(reqType, key);
                    }

                    return null;
                }
            });
        }
    }

    /**
     * Looping is set through the library's generic string option rather than a dedicated setter;
     * for example setLooping(true) stores "1" under the rw.instance.set_looping key and
     * setLooping(false) stores "0".
     */
    @Override
    public void setLooping(boolean looping) {
        if (player != null) {
            player.setOption("rw.instance.set_looping", looping ? "1" : "0");
        }
    }
}
