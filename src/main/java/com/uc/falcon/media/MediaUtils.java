/*
 * Static helpers for Android's MediaExtractor: open an extractor on a file path or on a slice of a
 * file descriptor, then scan its tracks and select the first video or audio track by MIME prefix.
 * An extractor must be opened first, since the selectors read track formats and call selectTrack
 * on the one they are given. Both selectors can run on one extractor to select one track of each
 * kind.
 */
package com.uc.falcon.media;

import android.annotation.TargetApi;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * TargetApi only tells lint which API level is assumed; nothing here checks the running version.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MediaUtils {

    public static String getMimeType(MediaFormat format) {
        return format.getString(MediaFormat.KEY_MIME);
    }

    /**
     * Returns the index of the first track whose MIME type starts with "video/", or -1 if there is
     * none. selectTrack is called only on a hit, so a file with no video leaves the extractor's
     * selection unchanged.
     */
    public static int selectVideoTrack(MediaExtractor extractor) {
        int videoTrack = -1;
        int trackCount = extractor.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            if (isVideo(format)) {
                videoTrack = i;
                break;
            }
        }
        if (videoTrack != -1) {
            extractor.selectTrack(videoTrack);
        }
        return videoTrack;
    }

    /**
     * Same scan as selectVideoTrack, matching the "audio/" prefix instead.
     */
    public static int selectAudioTrack(MediaExtractor extractor) {
        int audioTrack = -1;
        int trackCount = extractor.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            if (isAudio(format)) {
                audioTrack = i;
                break;
            }
        }
        if (audioTrack != -1) {
            extractor.selectTrack(audioTrack);
        }
        return audioTrack;
    }

    public static boolean isVideo(MediaFormat format) {
        String mime = getMimeType(format);
        return mime.startsWith("video/");
    }

    public static boolean isAudio(MediaFormat format) {
        String mime = getMimeType(format);
        return mime.startsWith("audio/");
    }

    public static MediaExtractor openFile(String path) throws IOException {
        File file = new File(path);
        // Readability is checked first, so a missing or unreadable path fails with
        // FileNotFoundException before any extractor is allocated.
        if (!file.canRead()) {
            throw new FileNotFoundException("Unable to read " + file);
        }

        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(file.toString());
        return extractor;
    }

    public static MediaExtractor openFileDescriptor(FileDescriptor fileDescriptor, long offset, long length) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        // offset and length are passed through unchanged, so the caller can point at media stored
        // inside a larger file.
        extractor.setDataSource(fileDescriptor, offset, length);
        return extractor;
    }
}
