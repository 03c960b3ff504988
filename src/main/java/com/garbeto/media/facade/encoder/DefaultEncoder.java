/*
 * Adapts Mp4Transcoder to the Encoder interface by forwarding each setting, translating the
 * transcoder's listener events into EncoderListener calls, and starting the job inside prepare
 * when preparation succeeds. Paths and settings must be set before prepare, since prepare may
 * start encoding at once.
 */
package com.garbeto.media.facade.encoder;

import android.content.Context;

import com.garbeto.media.shortvideo.transcode.audio.Mp4Transcoder;

class DefaultEncoder implements Encoder {

    private Mp4Transcoder encoder;

    DefaultEncoder(Context context) {
        encoder = new Mp4Transcoder(context);
    }

    @Override
    public void setTrim(long start, long end, boolean keep) {
        encoder.setTimeRange(start, end, keep);
    }

    @Override
    public void setSize(int w, int h) {
        encoder.setOutputSize(w, h);
    }

    @Override
    public void setBitrate(int bps) {
        encoder.setMaxBitrate(bps);
    }

    @Override
    public void setListener(final EncoderListener listener) {
        // Maps finished, progress and interrupted onto onFinish, onProgress and onStop; listener
        // is called without a null check.
        encoder.setListener(new Mp4Transcoder.Listener() {
            @Override
            public void onFinished() {
                listener.onFinish();
            }
            @Override
            public void onProgress(int percent) {
                listener.onProgress(percent);
            }
            @Override
            public void onInterrupted() {
                listener.onStop();
            }
        });
    }

    @Override
    public int prepare() {
        // Starts encoding only when prepare returns 10000 and hands the code back, so the caller
        // must check it to know whether a job runs.
        int ret = encoder.prepare();
        if (ret == 10000) {
            encoder.start();
        }
        return ret;
    }

    @Override
    public void release() {
        // Stops the underlying transcoder.
        encoder.stop();
    }

    @Override
    public void setPaths(String source, String output) {
        encoder.setPaths(source, output);

    }
}
