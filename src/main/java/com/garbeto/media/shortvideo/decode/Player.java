/*
 * Declares the playback contract for a media file: a caller supplies the source, output surface,
 * view size, listeners and optional background music, prepares, then drives start, pause, resume,
 * stop and release. Seeking, speed shaping through a duration curve or a speed ramp, a colour
 * filter and separate volumes for the file's audio and the background music are set on the same
 * object.
 */
package com.garbeto.media.shortvideo.decode;

import android.content.Context;
import android.view.Surface;

import com.garbeto.media.constant.FilterType;
import com.garbeto.media.facade.config.DurationCurve;
import com.garbeto.media.facade.config.SpeedRamp;

public interface Player {

    void setErrorListener(SampleFilter errorListener);

    void setDataSource(String path);

    void setSurface(Surface surface);

    void setViewSize(int viewWidth, int viewHeight);

    void seekTo(long us);

    void setFinishListener(MagicReversePlayer.OnFinishListener finishListener);

    void setProgressListener(ProgressListener l);

    void prepare();

    void setBgMusic(String bgPath, long startMs, long endMs);

    void start();

    void pause();

    void resume();

    void stop();

    void release();

    void reset();

    void setDurationCurve(DurationCurve durationCurve);

    DurationCurve getDurationCurve();

    void setSpeedRamp(SpeedRamp speedRamp);

    SpeedRamp getSpeedRamp();

    void setFilter(Context context, FilterType filterType);

    void setAudioVolume(float volume);

    void setBgMusicVolume(float volume);

    interface ProgressListener {

        /**
         * VideoPlayer passes the latest audio pts, or the frame pts when there is no audio,
         * divided by the video duration; for example 2,500,000 / 10,000,000 gives 0.25.
         */
        void onProgress(double ratio);
    }
}
