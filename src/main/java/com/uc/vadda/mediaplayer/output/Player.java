/*
 * Defines the playback contract shared by ApolloPlayer and SystemPlayer, which PlayerFactory hands
 * out, so callers can drive either backend through one type. Nested listener interfaces carry
 * every callback with the Player itself as the source, and the status-code getters expose each
 * backend's own codes for error and info values.
 */
package com.uc.vadda.mediaplayer.output;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public interface Player {

    public interface PreparedListener {
        void onPrepared(Player mp);
    }

    public interface CompletionListener {
        void onCompletion(Player mp);
    }

    public interface BufferingUpdateListener {
        void onBufferingUpdate(Player mp, int percent);
    }

    /**
     * Both implementations hand the returned boolean back unchanged as the backend callback's
     * result.
     */
    public interface ErrorListener {
        boolean onError(Player mp, int what, int extra);
    }

    public interface InfoListener {
        boolean onInfo(Player mp, int what, int extra);
    }

    public interface SeekCompleteListener {
        void onSeekComplete(Player mp);
    }

    public interface VideoSizeChangedListener {
        void onVideoSizeChanged(Player mp, int width, int height);
    }

    /**
     * Only ApolloPlayer forwards these queries to its backend; SystemPlayer discards this
     * listener, as it does a StatisticListener.
     */
    public interface ExternalValueListener {
        int getIntValue(int reqType, String key);

        float getFloatValue(int reqType, String key);

        String getStringValue(int reqType, String key);
    }

    public interface StatisticListener {
        boolean upload(HashMap<String, String> value);
    }

    void reset();

    /**
     * Declared to throw IOException for the framework backend; ApolloPlayer's override declares no
     * checked exception.
     */
    void setDataSource(String path) throws IOException;

    void setDataSource(Context context, Uri url, Map<String, String> headers) throws IOException;

    void setScreenOnWhilePlaying(boolean screenOn);

    void setDisplay(SurfaceHolder sh);

    void setSurface(Surface surface);

    void setLooping(boolean looping);

    boolean isPlaying();

    int getCurrentPosition();

    int getDuration();

    void start();

    void stop();

    void pause();

    void release();

    void seekTo(int msec);

    void prepareAsync();

    void setMuted(boolean mute);

    int getVideoWidth();

    int getVideoHeight();

    void setOnPreparedListener(PreparedListener listener);

    void setOnCompletionListener(CompletionListener listener);

    void setOnBufferingUpdateListener(BufferingUpdateListener listener);

    void setOnErrorListener(ErrorListener listener);

    void setOnInfoListener(InfoListener listener);

    void setOnSeekCompleteListener(SeekCompleteListener listener);

    void setOnVideoSizeChangedListener(VideoSizeChangedListener listener);

    void setStartPosition(long pos);

    void setUserAgent(String userAgent);

    void setBufferSize(int size);

    float getPlaybackSpeed();

    void setAudioStream(int streamType);

    /**
     * These three getters return 0 in both implementations when no backend player is held, so 0
     * from them signals a missing backend rather than a real code.
     */
    int getErrorIoCode();

    int getBufferingStartCode();

    int getBufferingEndCode();

    Bitmap getCurrentFrame();

    void setStatisticHelper(StatisticListener l);

    void setExternalValueListener(ExternalValueListener l);
}
