/*
 * Opens the source with an extractor, selects its first video track and starts a decoder that
 * renders to the given Surface. If any of these steps fails, everything is released, and later
 * showFrame calls return at once. showFrame flushes the decoder and seeks to the sync sample at or
 * before the requested time. It then feeds samples in and drains output until a frame at or after
 * that time (or end of stream) comes out, and that is the only frame rendered. release stops and
 * frees both objects and can run more than once.
 */
package com.garbeto.media.shortvideo.cover.shower;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import com.garbeto.media.utils.Logger;
import com.garbeto.media.utils.MediaUtil;

import java.nio.ByteBuffer;

/**
 * Shows single frames of a video on a Surface: showFrame decodes from the key frame before the
 * time up to the frame at it and renders only that one. Call it from one thread.
 */
public class CoverShower {
    private static final String TAG = "CoverShower";
    private MediaExtractor extractor;
    private MediaCodec decoder;

    public CoverShower(String dataSource, Surface surface) {
        try {
            extractor = MediaUtil.createExtractor(dataSource);
            int track = MediaUtil.getAndSelectVideoTrackIndex(extractor);
            if (track < 0) {
                throw new IllegalStateException("no video track");
            }
            MediaFormat format = extractor.getTrackFormat(track);
            decoder = MediaCodec.createDecoderByType(MediaUtil.getMimeTypeFor(format));
            decoder.configure(format, surface, null, 0);
            decoder.start();
        } catch (Exception e) {
            // After a failure, release leaves decoder null, which showFrame checks, so a bad
            // source only logs.
            Logger.error(TAG, "can't show " + dataSource + ": " + e);
            release();
        }
    }

    public void showFrame(long us) {
        if (decoder == null) {
            return;
        }
        // Flush drops frames still queued from an earlier call, so the output that follows comes
        // only from the new seek position.
        decoder.flush();
        extractor.seekTo(us, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        // Each round waits up to 10 ms for input and 10 ms for output, so 500 rounds bound a call
        // to roughly 10 s. When the rounds run out, nothing is rendered.
        for (int tries = 0; tries < 500; tries++) {
            if (!inputDone) {
                int in = decoder.dequeueInputBuffer(10000);
                if (in >= 0) {
                    ByteBuffer buffer = decoder.getInputBuffer(in);
                    int size = extractor.readSampleData(buffer, 0);
                    // A negative size means the extractor has no samples left. The end-of-stream
                    // flag makes the decoder emit what it still holds.
                    if (size < 0) {
                        decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        decoder.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }
            int out = decoder.dequeueOutputBuffer(info, 10000);
            if (out >= 0) {
                boolean last = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                // Frames between the key frame and the target are decoded only to build reference
                // state, then dropped. For example, with a key frame at 0 and a target of 400000
                // us at 30 fps, about twelve frames are dropped and the first with pts >= 400000
                // is shown. If the stream ends first, the last buffer counts.
                boolean show = info.presentationTimeUs >= us || last;
                // Passing true renders the buffer to the Surface, so an empty end-of-stream buffer
                // is released without drawing.
                decoder.releaseOutputBuffer(out, show && info.size > 0);
                if (show) {
                    return;
                }
            }
        }
    }

    public void release() {
        if (decoder != null) {
            try {
                // stop throws when the codec was created but never started, as when configure
                // failed. That exception is ignored so release still runs.
                decoder.stop();
            } catch (IllegalStateException ignored) {
            }
            decoder.release();
            // Nulling the fields makes a second release a no-op and makes showFrame return early.
            decoder = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }
}
