/*
 * Runs one processing job on a source video and reports it through Callback2. The setters collect
 * settings, and start picks exactly one route: reverse playback, a full re-encode when a filter,
 * watermark, background music or volume change is present, a time-remap transform for a curve or
 * ramp alone, or a straight metadata copy. Job routes write to tempPath first. On success,
 * addMetadata writes the MetaDataBuilder Base64 into outputPath and the temp file is deleted.
 * setOutputPath must precede start, since it also derives tempPath.
 */
package com.garbeto.media.facade.config;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.garbeto.media.constant.FilterType;
import com.garbeto.media.metadata.MetaDataWriter;
import com.garbeto.media.gl.EffectRenderer;
import com.garbeto.media.facade.MetaDataBuilder;
import com.garbeto.media.facade.tracking.EventTracker;
import com.garbeto.media.shortvideo.record.ClipInfo;
import com.garbeto.media.shortvideo.compose.VideoTransformer;
import com.garbeto.media.shortvideo.reverse.Mp4ReverseTranscoder;
import com.garbeto.media.shortvideo.transcode.audio.Mp4Transcoder;
import com.garbeto.media.utils.FileUtil;

import java.io.File;

/**
 * 媒体文件处理器，
 * 功能包括 编码/倒放/断裁附加特效等
 */
@SuppressWarnings("unused")
public class MediaProcessor {

    private Context context;

    /**
     * curve, ramp and reverse are kept mutually exclusive: each setter that turns one on clears
     * the other two.
     */
    private DurationCurve curve = null;
    private SpeedRamp ramp = null;
    private boolean reverse;
    private Bitmap watermark;
    private FilterType filter = FilterType.NONE;
    private ClipInfo bgMusic;
    private float volume = 1.F;
    private float musicVolume = 1.F;

    // 默认码率
    private int bitrate = 4000;
    /**
     * Only the re-encode route receives these dimensions.
     */
    private int width = 360;
    private int height = 640;

    private String tempPath;
    private String outputPath;
    private String sourcePath;

    private Callback2 callback;
    private Mp4ReverseTranscoder reverseTranscoder;
    private Mp4Transcoder pipeline;
    private VideoTransformer transformer;
    private EffectRenderer pasterDrawer;
    private Bitmap filterBitmap;

    public MediaProcessor(Context context) {
        this.context = context;
    }

    /**
     * 设置播放曲线效果
     *
     * @param curve 曲线效果
     */
    public void setCurve(DurationCurve curve) {
        // A null argument leaves every setting unchanged; disableReverse is the call that clears
        // curve and ramp.
        if (curve != null) {
            this.curve = curve;
            this.ramp = null;
            this.reverse = false;
        }
    }

    /**
     * 设置播放渐变效果
     *
     * @param ramp 渐变效果参数
     */
    public void setRamp(SpeedRamp ramp) {
        if (ramp != null) {
            this.ramp = ramp;
            this.curve = null;
            this.reverse = false;
        }
    }

    /**
     * 打开倒放模式
     */
    public void enableReverse() {
        this.reverse = true;
        this.curve = null;
        this.ramp = null;
    }

    /**
     * 关闭倒放模式
     */
    public void disableReverse() {
        this.reverse = false;
        this.curve = null;
        this.ramp = null;
    }

    /**
     * 设置水印
     * @param bitmap  水印
     */
    public void setWatermark(Bitmap bitmap) {
        setWatermark(bitmap, false);
    }

    /**
     * 设置水印
     * @param bitmap  水印
     * @param adjustRatio 是否缩放宽高
     */
    public void setWatermark(Bitmap bitmap, boolean adjustRatio) {
        this.watermark = bitmap;
        // Cleared first so that passing null removes any earlier watermark.
        pasterDrawer = null;
        if (this.watermark != null) {
            pasterDrawer = new EffectRenderer();
            pasterDrawer.setBitmap(bitmap, adjustRatio);
        }
    }

    /**
     *
     * @param filter 滤镜类型
     */
    public void setFilter(FilterType filter) {
        if (filter == null) {
            filter = FilterType.NONE;
        }
        this.filter = filter;
        if (this.filter != FilterType.NONE) {
            // The bitmap is loaded from assets right away, using the filter's path and the stored
            // context.
            this.filterBitmap = FileUtil.getImageFromAssetsFile(context, filter.getPath());
        } else {
            filterBitmap = null;
        }
    }

    /**
     * 设置背景音乐
     *
     * @param path  音乐路径
     * @param start 开始时间
     * @param end   结束时间
     */
    public void setBgMusic(String path, long start, long end) {
        // A null path keeps whatever music was set before.
        if (path != null) {
            bgMusic = new ClipInfo();
            bgMusic.path = path;
            bgMusic.startTime = start;
            bgMusic.endTime = end;
            // The music takes the current music volume, and setMusicVolume keeps it in sync. The
            // music volume reaches the jobs only through bgMusic.
            bgMusic.volume = musicVolume;
        }
    }

    /**
     * 设置原视频音量
     *
     * @param volume 音量 1 为原音量
     */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    /**
     * 设置背景音乐音量，同步到背景音乐
     *
     * @param musicVolume 音量 1 为原音量
     */
    public void setMusicVolume(float musicVolume) {
        this.musicVolume = musicVolume;
        if (bgMusic != null) {
            bgMusic.volume = musicVolume;
        }
    }

    /**
     * 设置渲染宽高
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * 设置输入文件路径
     */
    public void setSourcePath(String path) {
        this.sourcePath = path;
    }

    /**
     * 设置输出文件路径
     */
    public void setOutputPath(String path) {
        this.outputPath = path;
        // For example, "out.mp4" gives the temp file "out.mp4.tmp".
        this.tempPath = path + ".tmp";
    }

    /**
     * 设置任务进度回调
     */
    public void setCallback(Callback2 callback) {
        this.callback = callback;
    }

    /**
     * 启动转码
     */
    public void start() {
        // An empty source ends the call with onError, and onStart never fires.
        if (TextUtils.isEmpty(sourcePath)) {
            if (callback != null) {
                callback.onError();
            }
            return;
        }
        // The order decides precedence. Reverse wins over everything else. The re-encode route
        // also hands curve and ramp to the transcoder, so a filter plus a curve still gets the
        // curve. The transformer runs only when a time effect is the sole setting.
        if (reverse) {
            runReverse();
        } else if (filter != FilterType.NONE || watermark != null || bgMusic != null || volume != 1.F) {
            runEncode();
        } else if (curve != null) {
            processWithCurve(sourcePath);
        } else if (ramp != null) {
            processWithRamp(sourcePath);
        } else {
            // Nothing to process: the source is copied to outputPath with metadata, and onComplete
            // fires on the calling thread without any onStart.
            addMetadata(sourcePath, outputPath);
            if (callback != null) {
                callback.onComplete(outputPath);
            }
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        // Stops whichever jobs were created; the fields keep their references.
        if (reverseTranscoder != null) reverseTranscoder.stop();
        if (pipeline != null) pipeline.stop();
        if (transformer != null) transformer.cancel();
    }

    /**
     * On finish, metadata is written from the temp file into outputPath before the temp file is
     * deleted. On interruption, outputPath is removed and the callback gets onCancel.
     */
    private Mp4ReverseTranscoder.OnTranscodeListener reverseListener = new Mp4ReverseTranscoder.OnTranscodeListener() {
        @Override
        public void onFinished() {
            addMetadata(tempPath, outputPath);
            FileUtil.deleteAllFiles(new File(tempPath));
            if (callback != null) {
                callback.onComplete(outputPath);
            }
        }

        @Override
        public void onInterrupted() {
            deleteOutput();
            if (callback != null) {
                callback.onCancel();
            }
        }

        @Override
        public void onProgress(int step) {
            if (callback != null) {
                callback.onProgress(step);
            }
        }
    };

    /**
     * Unlike the other two listeners, an interruption here reports onCancel without deleting any
     * file.
     */
    private Mp4Transcoder.Listener encodeListener = new Mp4Transcoder.Listener() {
        @Override
        public void onFinished() {
            addMetadata(tempPath, outputPath);
            FileUtil.deleteAllFiles(new File(tempPath));
            if (callback != null) {
                callback.onComplete(outputPath);
            }
        }

        @Override
        public void onInterrupted() {
            if (callback != null) {
                callback.onCancel();
            }
        }

        @Override
        public void onProgress(int step) {
            if (callback != null) {
                callback.onProgress(step);
            }
        }
    };

    /**
     * Both cancel and error remove outputPath before the callback is notified.
     */
    private VideoTransformer.TransformCallback transformCallback = new VideoTransformer.TransformCallback() {
        @Override
        public void onFinish() {
            addMetadata(tempPath, outputPath);
            FileUtil.deleteAllFiles(new File(tempPath));
            if (callback != null) {
                callback.onComplete(outputPath);
            }
        }

        @Override
        public void onCancel() {
            deleteOutput();
            if (callback != null) {
                callback.onCancel();
            }
        }

        @Override
        public void onError() {
            deleteOutput();
            if (callback != null) {
                callback.onError();
            }
        }

        @Override
        public void onProgress(int percent) {
            if (callback != null) {
                callback.onProgress(percent);
            }
        }
    };

    private void runReverse() {
        reverseTranscoder = new Mp4ReverseTranscoder(context);
        reverseTranscoder.setPath(sourcePath, tempPath);
        reverseTranscoder.setBitrate(bitrate);
        reverseTranscoder.setListener(reverseListener);
        reverseTranscoder.setFilterBtm(filterBitmap);
        reverseTranscoder.setPasterDrawer(pasterDrawer);
        reverseTranscoder.setBgMusic(bgMusic);
        reverseTranscoder.setVolume(volume);
        // The job starts only if prepare returns NO_ERROR, and onStart fires after start returns;
        // otherwise the callback gets onError.
        int ret = reverseTranscoder.prepare();
        if (ret == Mp4ReverseTranscoder.NO_ERROR) {
            reverseTranscoder.start();
            if (callback != null) {
                callback.onStart();
            }
        } else if (callback != null) {
            callback.onError();
        }
    }

    private void runEncode() {
        pipeline = new Mp4Transcoder(context);
        pipeline.setPaths(sourcePath, tempPath);
        pipeline.setMaxBitrate(bitrate);
        pipeline.setListener(encodeListener);
        pipeline.setWatermark(filterBitmap);
        pipeline.setEffect(pasterDrawer);
        pipeline.setOutputSize(width, height);
        pipeline.setMusicTrack(bgMusic);
        pipeline.setVolume(volume);
        // At most one of curve and ramp is non-null here, because their setters clear each other.
        pipeline.setTimeMapper(curve);
        pipeline.setSpeedRamp(ramp);
        int ret = pipeline.prepare();
        // Only a return value of 10000 starts the pipeline; any other value goes to onError.
        if (ret == 10000) {
            pipeline.start();
            if (callback != null) {
                callback.onStart();
            }
        } else if (callback != null) {
            callback.onError();
        }
    }

    private void processWithCurve(String path) {
        // Reads the path passed in and writes to tempPath; transformCallback later moves the
        // result into outputPath.
        transformer = new VideoTransformer(path, tempPath);
        transformer.setTimeMapper(curve);
        transformer.setCallback(transformCallback);
        transformer.start();
        if (callback != null) {
            callback.onStart();
        }
    }

    private void processWithRamp(String path) {
        transformer = new VideoTransformer(path, tempPath);
        transformer.setSpeedRamp(ramp);
        transformer.setCallback(transformCallback);
        transformer.start();
        if (callback != null) {
            callback.onStart();
        }
    }

    /**
     * 使用 MetaDataWriter 添加文件元数据信息
     *
     * @param in  输入文件路径
     * @param out 输出文件路径
     */
    private void addMetadata(String in, String out) {
        // The Base64 metadata is read from the singleton when the job completes, so it reflects
        // MetaDataBuilder as it stands then, not as it stood at start. On any exception the output
        // is replaced by a plain copy of the input, so outputPath still exists, only without
        // metadata.
        MetaDataWriter writer = new MetaDataWriter();
        try {
            writer.write(context, in, out, MetaDataBuilder.getInstance().toBase64());
        } catch (Exception e) {
            // 失败时直接复制原文件，并打印 log 与打点
            File i = new File(in);
            File o = new File(out);
            o.delete();
            FileUtil.copyFile(i, o);
            Log.e("LfMedia", Log.getStackTraceString(e));
            EventTracker.getInstance().getReporter().report("garbeto_sdk", "action", "add_metadata", "message", Log.getStackTraceString(e));
        }
    }

    /**
     * Does nothing when no output path has been set.
     */
    private void deleteOutput() {
        if (TextUtils.isEmpty(outputPath)) {
            return;
        }
        File file = new File(outputPath);
        if (file.exists()) {
            file.delete();
        }
    }


    /**
     * onStart follows a successful launch, and onComplete receives outputPath. onError covers an
     * empty source, a failed prepare and a transformer error.
     */
    public interface Callback2 {
        void onStart();

        void onProgress(int step);

        void onComplete(String output);

        void onError();

        void onCancel();
    }

}
