// Stand-in for the Apollo player SDK's player (com.UCMobile.Apollo.MediaPlayer). The native
// decoder is absent, so the player can't open any media: prepareAsync answers with an error, as
// the real player does for a source it can't play, and the app falls back as its code does.
package com.UCMobile.Apollo;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.HashMap;
import java.util.Map;

public class MediaPlayer {

    /** Same values as android.media.MediaPlayer. */
    public static final int MEDIA_ERROR_UNKNOWN = 1;
    public static final int MEDIA_ERROR_UNSUPPORTED = -1010;

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(MediaPlayer mp, int width, int height);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(MediaPlayer mp);
    }

    public interface IRequestExternalValueListener {
        int getIntValue(int reqType, String key);

        float getFloatValue(int reqType, String key);

        String getStringValue(int reqType, String key);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> options = new HashMap<String, String>();
    private String source;
    private boolean released;
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnBufferingUpdateListener onBufferingUpdateListener;
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;
    private OnSeekCompleteListener onSeekCompleteListener;
    private IVideoStatistic statisticHelper;
    private IRequestExternalValueListener externalValueListener;

    public MediaPlayer(Context context) {
    }

    private static final Map<String, String> globalOptions = new HashMap<String, String>();

    public static void globalInitialization(Context context) {
    }

    public static synchronized void setGlobalOption(String key, String value) {
        globalOptions.put(key, value);
    }

    public void reset() {
        source = null;
    }

    public void setDataSource(String path) {
        source = path;
    }

    public void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        source = uri == null ? null : uri.toString();
    }

    /** Nothing can be opened, so an error follows on the main thread for any source. */
    public void prepareAsync() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                boolean handled = onErrorListener != null
                        && onErrorListener.onError(MediaPlayer.this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_UNSUPPORTED);
                if (!handled && onCompletionListener != null) {
                    onCompletionListener.onCompletion(MediaPlayer.this);
                }
            }
        });
    }

    public void start() {
    }

    public void pause() {
    }

    public void seekTo(int msec) {
    }

    public void release() {
        released = true;
        handler.removeCallbacksAndMessages(null);
    }

    public boolean isPlaying() {
        return false;
    }

    public int getCurrentPosition() {
        return 0;
    }

    public int getDuration() {
        return 0;
    }

    public int getVideoWidth() {
        return 0;
    }

    public int getVideoHeight() {
        return 0;
    }

    public Bitmap getCurrentFrame() {
        return null;
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
    }

    public void setDisplay(SurfaceHolder holder) {
    }

    public void setSurface(Surface surface) {
    }

    public void setAudioTrack(int streamType) {
    }

    public void setOption(String key, String value) {
        options.put(key, value);
    }

    public void setStatisticHelper(IVideoStatistic helper) {
        statisticHelper = helper;
    }

    public void setExternalValueListener(IRequestExternalValueListener listener) {
        externalValueListener = listener;
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        onPreparedListener = l;
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        onCompletionListener = l;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
        onBufferingUpdateListener = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        onErrorListener = l;
    }

    public void setOnInfoListener(OnInfoListener l) {
        onInfoListener = l;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
        onVideoSizeChangedListener = l;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
        onSeekCompleteListener = l;
    }
}
