/*
 * Records short video as a series of MP4 segments. Each startRecording and pauseRecording pair
 * writes one file through the camera engine and its MP4 processor, and the record listener keeps
 * that file as a segment only if any audio or video arrived. Segment durations add up to drive the
 * progress, minimum and maximum duration callbacks. In music mode an audio player plays the source
 * track and supplies timestamps to the engine. combineSegments joins the segment files, then, when
 * music or a separate mix track is set, muxes an audio track in to produce the final file reported
 * through onFinish.
 */
package com.garbeto.media.facade.record;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.garbeto.media.camera.CameraController;
import com.garbeto.media.configuration.VideoConfiguration;
import com.garbeto.media.constant.FilterType;
import com.garbeto.media.controller.IRecordListener;
import com.garbeto.media.controller.SimpleRecordListener;
import com.garbeto.media.processor.Mp4Processor;
import com.garbeto.media.render.FrameRenderer;
import com.garbeto.media.render.PreviewRenderer;
import com.garbeto.media.shortvideo.audio.AudioSpeedPlayer;
import com.garbeto.media.shortvideo.audio.AudioTranscoder;
import com.garbeto.media.shortvideo.combine.VideoCombiner;
import com.garbeto.media.shortvideo.compose.TrackMuxer;
import com.garbeto.media.utils.Config;
import com.garbeto.media.utils.FileUtil;
import com.garbeto.media.utils.WeakHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class RecordController {
    private String sourcePath;
    private String mixAudioPath = null;
    private String tempAudioPath = null;
    private long startPosition = 0;
    private boolean recreateFile = true;
    private boolean looping = false;
    private RenderCameraView renderView;
    private boolean recording;
    private long minDuration;
    /**
     * Total duration of completed segments only; the segment being recorded is not counted until
     * its onStop.
     */
    private long segmentsDuration;
    /**
     * Duration shown to the user: completed segments plus the progress of the current segment.
     * Progress updates only ever raise it, while deleting a segment lowers it.
     */
    private long currentDuration;
    private LinkedList<RecordSegment> segments;
    private Mp4Processor mp4Processor;
    private CameraHolder engine;
    /**
     * Starts at 60 seconds but is overwritten with durationLimit whenever prepareRecord succeeds.
     */
    private long maxRecordDuration = 60 * 1000;
    private long durationLimit;
    private String audioPath;
    private AudioSpeedPlayer audioPlayer;
    /**
     * Segment whose file is being written; onStop adds it to segments only if data arrived,
     * otherwise its file is deleted.
     */
    private RecordSegment lastSegment;
    private VideoCombiner videoCombiner;
    /**
     * Bound to the main looper, so every posted listener callback runs on the main thread.
     */
    private WeakHandler handler;
    /**
     * Output of combineSegments; it is deleted and recreated on each combine and removed after a
     * successful or failed mux.
     */
    private String mergedPath;
    private String finalPath;
    private TrackMuxer muxer;
    private boolean needAudioMix;
    private boolean musicMode;
    /**
     * Recording speed factor; the music player gets its reciprocal, so a speed of 2 plays audio at
     * 0.5.
     */
    private float speed;

    private RecordCallback2 listener;
    private Context context;
    /**
     * When the music track ends, currentDuration is pinned to the maximum so isMaxDurationReached
     * turns true, and the limit is reported on the main thread.
     */
    private AudioSpeedPlayer.OnPlayerCompleteListener playerCompleteListener = new AudioSpeedPlayer.OnPlayerCompleteListener() {
        @Override
        public void onComplete() {
            currentDuration = maxRecordDuration;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onMaxDurationReached();
                    }
                }
            });
        }
    };

    /**
     * Wires the engine's record events and the MP4 processor's progress into this controller
     * before any recording can start. The processor must be added to the engine so that recorded
     * frames reach the segment file.
     */
    public RecordController(Context context) {
        this.context = context;
        engine = new CameraHolder();
        engine.init(context);
        engine.setRecordListener(recordListener);
        mp4Processor = new Mp4Processor();
        mp4Processor.setUpdateListener(progressListener);
        engine.addProcessor(mp4Processor);
        segments = new LinkedList<>();
        audioPlayer = new AudioSpeedPlayer();
        audioPlayer.setLooping(looping);
        videoCombiner = new VideoCombiner();
        handler = new WeakHandler(Looper.getMainLooper());
    }

    public void setListener(RecordCallback2 listener) {
        this.listener = listener;
    }

    public void setMinDuration(long minDuration) {
        this.minDuration = minDuration;
    }

    public void setDurationLimit(long durationLimit) {
        this.durationLimit = durationLimit;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public void setMixAudioPath(String mixAudioPath) {
        this.mixAudioPath = mixAudioPath;
    }

    public void setStartPosition(long startPosition) {
        this.startPosition = startPosition;
    }

    public void setMusicMode(boolean musicMode) {
        this.musicMode = musicMode;
    }

    public void setNeedAudioMix(boolean needAudioMix) {
        this.needAudioMix = needAudioMix;
    }

    public boolean getNeedAudioMix() {
        return needAudioMix;
    }

    public void setRecreateFile(boolean recreateFile) {
        this.recreateFile = recreateFile;
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public void setConfiguration(VideoConfiguration configuration) {
        engine.setVideoConfig(configuration);
    }

    public void setRecordConfig(RecordConfig config) {
        engine.setConfig(config);
    }

    public void setRenderView(RenderCameraView view) {
        renderView = view;
        engine.setRenderCameraView(view);
    }

    public void setCameraListener(RecordCallback callback) {
        engine.setRecordCallback(callback);
    }

    public void setMirrored(boolean isMirrored) {
        engine.setMirrored(isMirrored);
    }

    public void startPreview() {
        engine.resumePreview();
    }

    public CameraController getCamera() {
        return engine.getCameraInstance();
    }

    public void switchCamera() {
        engine.toggleCamera();
    }

    public boolean isCameraRunning() {
        return engine.isCameraRunning();
    }

    public void setLooping(boolean loop) {
        looping = loop;
    }

    public long getCurrentDuration() {
        return currentDuration;
    }

    /**
     * Each call starts one new segment file. The checks run in order: storage, then output path,
     * then first-segment preparation. Any failure reports an error and returns without touching
     * the engine.
     */
    public void startRecording() {
        int error = checkStorageError();
        if (error != 0) {
            if (listener != null) {
                listener.onError(error);
            }
            return;
        }

        // A null or empty path from file creation is reported as error 7.
        String path = createVideoPath();
        if (TextUtils.isEmpty(path)) {
            if (listener != null) {
                listener.onError(7);
            }
            return;
        }

        // A false result means prepareRecord has already reported its error.
        if (!prepareIfFirstSegment()) {
            return;
        }

        mp4Processor.setFilePath(path);

        // In music mode the audio player's timestamps become the engine's time base. Otherwise the
        // engine is told to use no external source.
        if (musicMode) {
            audioPlayer.setSpeed(1 / speed);
            engine.setPtsSource(audioPlayer);
        } else {
            engine.setPtsSource(null);
        }

        // A fresh segment is created per call. Its duration is filled in only in onStop.
        lastSegment = new RecordSegment();
        lastSegment.path = path;
        engine.setZoom(speed);
        // The recording flag mirrors whether the engine accepted the start; onStop clears it
        // again.
        recording = engine.startRecord();
    }

    public long getMaxRecordDuration() {
        return maxRecordDuration;
    }

    public boolean isMaxDurationReached() {
        return currentDuration >= maxRecordDuration;
    }

    // Recording is only prepared before the first segment
    private boolean prepareIfFirstSegment() {
        // Short-circuit: prepareRecord runs only while the segment list is empty, so later
        // segments keep the first segment's setup.
        return !isSegmentsEmpty() || prepareRecord();
    }

    /**
     * Resets shared Config state and sets the duration limit for the session. In music mode it
     * also prepares the audio player with a new temporary AAC path. The path is recreated when
     * recreateFile is set, after the old file is deleted. Returns false after reporting error 7
     * for a missing path or error 4 when the player check fails.
     */
    public boolean prepareRecord() {
        Config.getInstance().reset();
        if (musicMode) {
            if (recreateFile) {
                FileUtil.deleteFileByPath(audioPath);
                audioPath = createAudioPath();
            }
            if (TextUtils.isEmpty(audioPath)) {
                if (listener != null) {
                    listener.onError(7);
                }
                return false;
            }
            audioPlayer.setDataSource(sourcePath);
            audioPlayer.setAacTempPath(audioPath);
            audioPlayer.setTranscode(true);
            audioPlayer.setRecreateFile(recreateFile);
            audioPlayer.setLooping(looping);
            if (audioPlayer.check() != AudioSpeedPlayer.NO_ERROR) {
                if (listener != null) {
                    listener.onError(4);
                }
                return false;
            }
            maxRecordDuration = durationLimit;
            // The second flag is false in music mode and true otherwise, matching the
            // copyVideoAudio flags used in combineSegments.
            engine.setRecordingOptions(true, false);
            audioPlayer.setOnCompleteListener(playerCompleteListener);
        } else {
            maxRecordDuration = durationLimit;
            engine.setRecordingOptions(true, true);
        }
        return true;
    }

    /**
     * Pauses the music player and, in a duet, the duet video before the engine stops recording.
     */
    public void pauseRecording() {
        if (musicMode) {
            audioPlayer.pause();
        }
        FrameRenderer renderer = renderView.getRenderer();
        if (renderer instanceof PreviewRenderer) {
            ((PreviewRenderer) renderer).onRecordingPaused();
        }
        engine.stopRecord();
    }

    public boolean isMinDurationReached() {
        return currentDuration >= minDuration;
    }

    /**
     * Refuses while recording or when there is nothing to delete. Otherwise it removes the newest
     * segment and its file and subtracts its duration from both counters. For example, with
     * segments of 3000 and 2000 ms, the counters drop from 5000 to 3000.
     */
    public boolean deleteLastSegment() {
        if (recording || segments.size() == 0) {
            return false;
        }
        RecordSegment segment = segments.removeLast();
        FileUtil.deleteFileByPath(segment.path);
        currentDuration -= segment.duration;
        segmentsDuration -= segment.duration;
        // Once the last segment is gone the listener and render view are reset, since the session
        // is back to its initial state.
        if (segments.size() == 0) {
            if (listener != null) {
                listener.onSegmentsCleared();
            }
            if (renderView != null) {
                renderView.reset();
            }
        }
        // The music track is moved back by the removed segment's length. This keeps audio aligned
        // with the remaining video.
        if (musicMode) {
            long position = audioPlayer.getPts() - segment.duration;
            audioPlayer.seekTo(position);
        }
        return true;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setBeautyEnabled(boolean beauty) {
        engine.setBeautyEnabled(beauty);
    }

    public void setLowBeauty(boolean lowBeauty) {
        engine.setLowBeauty(lowBeauty);
    }

    public void setAdvancedBeauty(boolean advancedBeauty) {
        engine.setAdvancedBeauty(advancedBeauty);
    }

    public boolean isBeautyEnabled() {
        return engine.isBeautyEnabled();
    }

    public void setBeauty(boolean beauty) {
        engine.updatePreviewState(beauty);
    }

    public void setFilter(FilterType filterType) {
        engine.setFilter(filterType);
    }

    /**
     * Joins all segment files in recording order into a new merged file. The actual joining runs
     * through combineListener. An empty list or path failure reports onFailed(11), and a prepare
     * failure reports the combiner's own error code.
     */
    public void combineSegments() {
        if (segments.size() == 0) {
            if (listener != null) {
                listener.onFailed(11);
            }
            return;
        }
        LinkedList<String> paths = new LinkedList<String>();
        for (RecordSegment segment : segments) {
            paths.add(segment.path);
        }

        // Any earlier merged output is deleted first, so repeated combines do not leave stale
        // files.
        FileUtil.deleteFileByPath(mergedPath);
        mergedPath = createVideoPath();
        if (TextUtils.isEmpty(mergedPath)) {
            if (listener != null) {
                listener.onFailed(11);
            }
            return;
        }

        videoCombiner.setInputPaths(paths);
        videoCombiner.setOutputPath(mergedPath);

        // In music mode the second flag is false; the soundtrack is added later by mixAudioTrack.
        if (musicMode) {
            videoCombiner.copyVideoAudio(true, false);
        } else {
            videoCombiner.copyVideoAudio(true, true);
        }
        videoCombiner.setListener(combineListener);
        int combineError = videoCombiner.prepare();
        if (combineError == VideoCombiner.NO_ERROR) {
            videoCombiner.combine();
        } else {
            if (listener != null) {
                listener.onFailed(combineError);
            }
        }
    }

    /**
     * A cancelled combine deletes the merged file and reports nothing. A successful one either
     * goes on to audio muxing or delivers the merged file directly.
     */
    private VideoCombiner.OnVideoCombineListener combineListener = new VideoCombiner.OnVideoCombineListener() {
        @Override
        public void onFinish(boolean cancelled, long duration) {
            if (cancelled) {
                FileUtil.deleteFileByPath(mergedPath);
            } else {
                // Muxing runs in music mode, or when a mix track is set while needAudioMix is
                // false. The audio-mixed flag is put into Config right after mixAudioTrack is
                // started.
                if (musicMode || (mixAudioPath != null && !needAudioMix)) {
                    mixAudioTrack();
                    Config.getInstance().put("audio-mixed", "1");
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onFinish(mergedPath);
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * Builds finalPath, then muxes the merged video with one audio track. In music mode, or with
     * an empty mix path, that track is the player's transcoded AAC file. Otherwise the mix track
     * is transcoded to a temporary file first. If transcoding cannot be prepared or is
     * interrupted, the untranscoded mix file is muxed instead.
     */
    private void mixAudioTrack() {
        FileUtil.deleteFileByPath(finalPath);
        finalPath = createVideoPath();
        if (TextUtils.isEmpty(finalPath)) {
            if (listener != null) {
                listener.onFailed(14);
            }
            return;
        }
        if (musicMode || TextUtils.isEmpty(mixAudioPath)) {
            String audioPath = audioPlayer.getAacPath();
            muxAudioVideo(audioPath);
            return;
        }
        tempAudioPath = createAudioPath();
        AudioTranscoder audioMixer = new AudioTranscoder(mixAudioPath, tempAudioPath);
        audioMixer.setListener(new AudioTranscoder.AudioTranscodeListener() {
            @Override
            public void onFinished() {
                muxAudioVideo(tempAudioPath);
            }

            @Override
            public void onInterrupted() {
                muxAudioVideo(mixAudioPath);
            }
        });
        if (audioMixer.prepare() != AudioTranscoder.NO_ERROR) {
            muxAudioVideo(mixAudioPath);
        } else {
            audioMixer.start();
        }
    }

    /**
     * A new muxer is created per call and kept in a field so cancelCombining and release can stop
     * it.
     */
    private void muxAudioVideo(String audioPath) {
        muxer = new TrackMuxer(audioPath, mergedPath, finalPath);
        muxer.setMuxListener(muxerListener);
        muxer.start();
    }

    /**
     * The merged intermediate file is deleted on every outcome. Only success delivers finalPath;
     * cancellation is silent, and an error reports onFailed(14) on the main thread.
     */
    private TrackMuxer.MuxListener muxerListener = new TrackMuxer.MuxListener() {
        @Override
        public void onProgress(int percent) {

        }

        @Override
        public void onSuccess() {
            FileUtil.deleteFileByPath(mergedPath);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFinish(finalPath);
                    }
                }
            });
        }

        @Override
        public void onCancelled() {
            FileUtil.deleteFileByPath(mergedPath);
            FileUtil.deleteFileByPath(finalPath);
        }

        @Override
        public void onError() {
            FileUtil.deleteFileByPath(mergedPath);
            FileUtil.deleteFileByPath(finalPath);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFailed(14);
                    }
                }
            });
        }
    };

    /**
     * Translates engine record events into segment bookkeeping and listener calls.
     */
    private IRecordListener recordListener = new SimpleRecordListener() {

        // Set by the first audio or video frame after onStart. It decides whether the stopped file
        // is kept as a segment.
        private boolean hasData;

        @Override
        public void onStart() {
            hasData = false;
            // In music mode the player resumes if it reports playing; otherwise it is started and
            // seeked to startPosition.
            if (musicMode) {
                if (audioPlayer.isPlaying()) {
                    audioPlayer.resume();
                } else {
                    audioPlayer.start();
                    audioPlayer.seekTo(startPosition);
                }
            }
            if (listener != null) {
                listener.onStart();
            }
        }

        @Override
        public void onStop() {
            // A file with no frames is deleted and not added, so empty segments never reach
            // combineSegments.
            if (!hasData) {
                Log.d("LfMedia", "mp4 no data, so delete");
                FileUtil.deleteFileByPath(lastSegment.path);
            } else {
                // The segment length is taken from the MP4 processor's duration at stop time.
                lastSegment.duration = mp4Processor.getDuration();
                segmentsDuration += lastSegment.duration;
                segments.add(lastSegment);
                Log.d("LfMedia", "record one mp4.");
            }
            // Cleared before notifying, so a listener reacting to onStop can delete segments or
            // start a new one.
            recording = false;
            if (listener != null) {
                listener.onStop(hasData);
            }
        }

        @Override
        public void onFirstAudio() {
            hasData = true;
        }

        @Override
        public void onFirstVideo() {
            hasData = true;
        }

        // The partial segment file is removed; lastSegment is not added to the list here.
        @Override
        public void onError(int error) {
            FileUtil.deleteFileByPath(lastSegment.path);
            if (listener != null) {
                listener.onError(error);
            }
        }
    };


    /**
     * Converts per-segment progress into session totals and posts the callbacks on the main
     * thread. For example, with 3000 ms of finished segments and 1500 ms into the current one, it
     * reports 4500.
     */
    private Mp4Processor.ProgressListener progressListener = new Mp4Processor.ProgressListener() {
        @Override
        public void onProgress(final long mSecond) {
            if (currentDuration < (segmentsDuration + mSecond)) {
                currentDuration = segmentsDuration + mSecond;
            }
            // The minimum and maximum callbacks are posted on every progress update once the
            // threshold is met, not just the first time.
            if (currentDuration >= minDuration) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onMinDurationReached();
                        }
                    }
                });
            }
            if (currentDuration >= maxRecordDuration) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onMaxDurationReached();
                        }
                    }
                });
            }
            // Progress is reported as segmentsDuration plus mSecond even when currentDuration was
            // pinned higher by the player completing.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onProgress(segmentsDuration + mSecond);
                    }
                }
            });
        }
    };

    /**
     * The guard is required: deleteLastSegment returns false while recording, so without it the
     * loop would never end.
     */
    private void clearSegments() {
        if (recording) {
            return;
        }
        while (segments.size() > 0) {
            deleteLastSegment();
        }
    }

    /**
     * Appends previously saved segments and adds their durations to both counters; files are not
     * checked. A null list is ignored, and lastSegment ends up as the final element.
     */
    public void restoreSegments(List<RecordSegment> list) {
        if (list == null) return;
        for (int i = 0; i < list.size(); i++) {
            segments.add(list.get(i));
            currentDuration += list.get(i).duration;
            segmentsDuration += list.get(i).duration;
            lastSegment = list.get(i);
        }
    }

    /**
     * Returns a new list, so callers cannot change the internal segment list, though the segment
     * objects themselves are shared.
     */
    public List<RecordSegment> getSegments() {
        List<RecordSegment> list = new ArrayList<>();
        list.addAll(segments);
        return list;
    }

    private boolean isSegmentsEmpty() {
        return segments.size() == 0;
    }

    /**
     * Returns 0 when enough storage is available, or error 6 otherwise.
     */
    private int checkStorageError() {
        if (!FileUtil.hasLeastStorage()) {
            return 6;
        }
        return 0;
    }

    /**
     * Returns null when FileUtil could not create the file, which callers treat as a path failure.
     */
    private String createVideoPath() {
        File file = FileUtil.createLiteVideoFile(context);
        return file == null ? null : file.getAbsolutePath();
    }

    private String createAudioPath() {
        File file = FileUtil.createLiteAudioFile(context);
        return file == null ? null : file.getAbsolutePath();
    }

    /**
     * Cancels both the combine step and any running mux; the combiner and mux listeners handle the
     * resulting cleanup.
     */
    public void cancelCombining() {
        videoCombiner.cancel();
        if (muxer != null) {
            muxer.cancel();
        }
    }

    /**
     * Pending main-thread callbacks are dropped first so the listener gets no posts during
     * teardown. After that, temporary audio files are deleted, processing and recording stop, and
     * segment files are deleted through clearSegments.
     */
    public void release() {
        handler.removeCallbacksAndMessages(null);
        FileUtil.deleteFileByPath(audioPath);
        FileUtil.deleteFileByPath(tempAudioPath);
        videoCombiner.cancel();
        if (muxer != null) {
            muxer.cancel();
        }

        engine.stopRecord();
        engine.release();
        audioPlayer.release();
        // Reset so that the next session's prepareRecord creates a fresh audio file.
        recreateFile = true;
        clearSegments();
    }

    public boolean isRecording() {
        return recording;
    }

    public void setFrameCallback(long period, FrameCallback callback) {
        engine.setBrightnessListener(period, callback);
    }
}
