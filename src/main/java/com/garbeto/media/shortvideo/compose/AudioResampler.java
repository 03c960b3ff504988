/*
 * Decodes a time range of one audio track to 16-bit PCM and writes it to a temporary file next to
 * the output. When the decoded sample rate differs from the target, it then resamples that file
 * into the output path. prepare() opens the extractor and configures a decoder, and start() hands
 * both to an AudioCutDecoder, whose callbacks write each PCM buffer and convert the channel count
 * on the way. When decoding ends, the temp file is either renamed to the output or fed through
 * composeOutput, and the ResampleListener hears progress, error or finish. The resample flag,
 * sampleRate and channelCount are shared between prepare, the decoder callbacks and composeOutput.
 */
package com.garbeto.media.shortvideo.compose;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.garbeto.media.facade.MetaDataBuilder;
import com.garbeto.media.shortvideo.audio.AudioDecodeListener;
import com.garbeto.media.shortvideo.transcode.audio.AudioCutDecoder;
import com.garbeto.media.shortvideo.compose.resample.Resampler;
import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(16)
public class AudioResampler {
    /**
     * Set when the decoded sample rate differs from targetSampleRate. At the end it picks between
     * renaming and resampling, and it halves decode progress so the resampling pass can fill the
     * second half.
     */
    private boolean resample;
    /**
     * Cleared in start() and set only after composeOutput succeeds, so awaitFinish stops waiting
     * on the decoder once resampling has completed.
     */
    private boolean finished;
    /**
     * Set by a failed PCM write and checked in onDecodeFinished, so a partial temp file is deleted
     * and reported as an error instead of being used.
     */
    private boolean writeError;
    /**
     * Holds milliseconds as passed to the constructor; it is multiplied by 1000 wherever
     * microseconds are needed.
     */
    private long startTimeMs;
    private int targetSampleRate;
    private long endTimeMs;
    private String outputPath;
    /**
     * Decoded PCM goes here first, at the output path plus ".tmp". It is then renamed or resampled
     * into outputPath, or deleted.
     */
    private String tempPath;
    private ResampleListener listener;
    private AudioDecodeListener audioListener;
    private MediaExtractor extractor;
    private MediaCodec codec;
    private int sampleRate;
    private int channelCount;
    private MediaFormat format;
    private int targetChannels;
    private String inputPath;
    private AudioCutDecoder cutDecoder;
    private FileOutputStream outputStream;
    /**
     * True only when prepare() found an audio track and configured a decoder; start() does nothing
     * without it.
     */
    private boolean prepared;
    /**
     * Created only during composeOutput; cancel() closes it to stop the resampling writes.
     */
    private ProgressOutputStream progressStream;

    public AudioResampler(String inputPath, String outputPath, int outChannelCount, int outSampleRate, long startMs, long endMs) {
        startTimeMs = 0;
        audioListener = new AudioDecodeListener() {

            @Override
            public void onAudioDecode(ByteBuffer byteBuf, MediaCodec.BufferInfo info) {
                byteBuf.position(info.offset);
                byteBuf.limit(info.offset + info.size);
                byte[] outData = new byte[info.size];
                byteBuf.get(outData);

                if (listener != null) {

                    //计算进度
                    double progress = (double) info.presentationTimeUs / (endTimeMs * 1000 - startTimeMs * 1000);
                    if (resample) {
                        listener.onProgress((float) (progress / 2));
                    } else {
                        listener.onProgress((float) progress);
                    }
                }

                // Channel layout is converted per buffer at 16 bits per sample, so the temp file
                // already has targetChannels and only the rate can still differ.
                if (channelCount != targetChannels) {
                    outData = PcmConverter.convertPcm(outData, channelCount, 16, targetChannels, 16);
                }

                try {
                    outputStream.write(outData);
                } catch (IOException e) {
                    // The failure is only recorded here; decoding continues and the outcome is
                    // decided in onDecodeFinished.
                    writeError = true;
                    Logger.error("AudioDecodeResampler", "write pcm data error:" + Log.getStackTraceString(e));
                }
            }

            @Override
            public void onDecodeFinished(boolean cancel) {
                Logger.info("AudioDecodeResampler", "audio decode finished, mResample:" + resample);

                //生成输出文件
                try {
                    // The stream is closed before the temp file is renamed or read back, so every
                    // written byte is on disk first.
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    Logger.error("AudioDecodeResampler", Log.getStackTraceString(e));
                }
                if (cancel || writeError) {
                    new File(tempPath).delete();
                    if (listener != null) {
                        listener.onError();
                    }
                    return;
                }
                // composeOutput runs inside this callback, so the resampling pass happens on the
                // same thread that delivered the decode-finished event.
                if (resample) {
                    composeOutput();
                } else {
                    //如果不需要重采样，就直接将输出文件改名

                    File outputFile = new File(tempPath);
                    outputFile.renameTo(new File(outputPath));
                    if (listener != null) {
                        listener.onFinished();
                    }
                }

            }

            @Override
            public void onAudioFormatChanged(MediaFormat format) {
                //更新channel count 和 sample rate
                sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                Logger.info("AudioDecodeResampler", "audio format changed:mAudioSampleRate=" + sampleRate + ", mAudioChannelCount=" + channelCount);
                MetaDataBuilder.getInstance().putNested(MetaDataBuilder.getInstance().getValue("key_desc_parent_transcode"),"compose-mf-chg", format.toString());


                //如果采样率不一致，则需要重采样
                if (sampleRate != targetSampleRate) {
                    resample = true;
                } else {
                    resample = false;
                }
            }
        };
        this.inputPath = inputPath;
        this.outputPath = outputPath;
        this.tempPath = outputPath + ".tmp";
        this.targetSampleRate = outSampleRate;
        this.targetChannels = outChannelCount;
        this.startTimeMs = startMs;
        this.endTimeMs = endMs;
    }

    public void prepare() {
        prepared = false;
        int trackIndex = -1;

        try {
            extractor = MediaUtil.createExtractor(inputPath);
            trackIndex = MediaUtil.getAndSelectAudioTrackIndex(extractor);
        } catch (Exception e) {
            Logger.error("AudioDecodeResampler", Log.getStackTraceString(e));
        }
        if (trackIndex == -1) {
            Logger.info("AudioDecodeResampler", "prepare fail, no track");
            return;
        }

        // Rate and channels from the container format give the first resample decision;
        // onAudioFormatChanged may revise them once decoding starts.
        format = extractor.getTrackFormat(trackIndex);
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        if (sampleRate != targetSampleRate) {
            resample = true;
        } else {
            resample = false;
        }

        MetaDataBuilder.getInstance().putNested(MetaDataBuilder.getInstance().getValue("key_desc_parent_transcode"),"compose-mf", format.toString());


        String inputMime = MediaUtil.getMimeTypeFor(format);
        //创建解码器
        try {
            // The decoder is configured here but handed to the AudioCutDecoder in start() without
            // being started.
            codec = MediaCodec.createDecoderByType(inputMime);
            codec.configure(format, null, null, 0);
        } catch (Exception e) {
            Logger.error("AudioDecodeResampler", Log.getStackTraceString(e));
            if (codec != null) {
                codec.release();
            }
            Logger.error("AudioDecodeResampler", "prepareAudioDecoder fail, can not init audio decode MediaCodec");
            return;
        }
        prepared = true;
    }

    public void start() {
        if (!prepared) {
            Logger.info("AudioDecodeResampler", "Resampler haven't prepared before.");
            return;
        }
        //开始转码
        cutDecoder = new AudioCutDecoder(codec, extractor);
        cutDecoder.setListener(audioListener);
        cutDecoder.decodeRange(startTimeMs * 1000, endTimeMs * 1000);
        cutDecoder.setLoop(false);

        //准备文件输出
        File file = new File(tempPath);
        try {
            file.delete();
            file.createNewFile();
        } catch (IOException e) {
            Logger.error("AudioDecodeResampler", "create file [" + tempPath + "] error:" + Log.getStackTraceString(e));
            return;
        }
        try {
            outputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            Logger.error("AudioDecodeResampler", "open file [" + tempPath + "] error:" + Log.getStackTraceString(e));
            return;
        }
        //开始解码
        writeError = false;
        cutDecoder.start();

        finished = false;
    }

    public void cancel() {
        // progressStream exists only during the resampling pass, and closing it stops that pass's
        // writes. The decoder cancel covers the decode pass and leads to onDecodeFinished with
        // cancel set.
        if (progressStream != null) {
            try {
                progressStream.close();
            } catch (IOException e) {
            }
        }
        if (cutDecoder != null) {
            cutDecoder.cancel();
        }
    }

    public void awaitFinish() {
        // Once composeOutput has set finished, no wait is made; otherwise this blocks on the
        // AudioCutDecoder's own awaitFinish.
        if (!finished && cutDecoder != null) {
            cutDecoder.awaitFinish();
        }
    }

    public void setListener(ResampleListener listener) {
        this.listener = listener;
    }

    public boolean isPrepared() {
        return this.prepared;
    }

    private void composeOutput() {
        FileInputStream inputStream = null;
        try {
            File tempFile = new File(tempPath);
            File outputFile = new File(outputPath);
            inputStream = new FileInputStream(tempFile);
            // The expected resampled size scales the temp length by the rate ratio. For example,
            // 882,000 bytes at 44,100 Hz going to 48,000 Hz gives 960,000 bytes, which becomes the
            // divisor for second-half progress.
            final long totalBytes = tempFile.length() * targetSampleRate / sampleRate;
            try {
                outputFile.delete();
                outputFile.createNewFile();
            } catch (IOException e) {
                Logger.error("AudioDecodeResampler", "create file [" + outputPath + "] error:" + Log.getStackTraceString(e));
                // Returning here still runs the finally block, so the temp file is deleted.
                return;
            }
            FileOutputStream outputStream;
            try {
                outputStream = new FileOutputStream(outputFile);
                progressStream = new ProgressOutputStream(outputStream);
                progressStream.setListener(new ProgressOutputStream.ProgressListener() {
                    @Override
                    public void onProgress(long progress) {
                        if (listener != null) {
                            double p = (double) progress / totalBytes;
                            // Resampling progress maps bytes written onto 0.5 to 1.0: 480,000 of
                            // 960,000 bytes gives 0.25 + 0.5 = 0.75.
                            listener.onProgress((float) (p / 2) + 0.5f);
                        }
                    }
                });
            } catch (FileNotFoundException e) {
                Logger.error("AudioDecodeResampler", "open file [" + outputPath + "] error:" + Log.getStackTraceString(e));
                return;
            }
            //重采样
            new Resampler(inputStream, progressStream, sampleRate, targetSampleRate, 2, 2, targetChannels, Integer.MAX_VALUE, 0, 0, true);
            if (listener != null) {
                listener.onFinished();
            }
            finished = true;
        } catch (Exception ex) {
            Logger.error("AudioDecodeResampler", Log.getStackTraceString(ex));
            if (listener != null) {
                listener.onError();
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if (progressStream != null) {
                try {
                    progressStream.flush();
                    progressStream.close();
                } catch (IOException e) {
                }
            }
            // The temp file is removed whether resampling succeeded or threw.
            new File(tempPath).delete();
        }
    }

    /**
     * Progress runs from 0 to 1 across the decode pass and, when present, the resampling pass.
     */
    public interface ResampleListener {
        void onProgress(float progress);

        void onError();

        void onFinished();
    }
}
