/*
 * Finds the first encoder that lists video/avc and reads its capabilities, then answers two
 * questions from its colour format list. Can it take Surface input, and which YUV byte layout
 * should be fed otherwise? Every call scans the codec list again; nothing is cached. A runtime
 * error during the scan reads as no encoder, so getSupportedColorFormat falls back to planar and
 * isSurfaceSupported answers false.
 */
package com.garbeto.media.codec;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import com.garbeto.media.configuration.VideoConfiguration;

/**
 * Picks the colour input of the device's AVC encoder: a Surface where it can, else NV12
 * (semi-planar) or I420 (planar) bytes.
 */
public class ColorFormatHelper {
    private static final String MIME = "video/avc";

    private static MediaCodecInfo.CodecCapabilities encoderCapabilities() {
        try {
            MediaCodecInfo[] infos;
            // From API 21 the MediaCodecList instance with REGULAR_CODECS is used; older levels
            // walk the static count-and-index API.
            if (Build.VERSION.SDK_INT >= 21) {
                infos = new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
            } else {
                infos = new MediaCodecInfo[MediaCodecList.getCodecCount()];
                for (int i = 0; i < infos.length; i++) {
                    infos[i] = MediaCodecList.getCodecInfoAt(i);
                }
            }
            // Encoders are taken in list order and the first that lists AVC wins; later AVC
            // encoders are never looked at.
            for (MediaCodecInfo info : infos) {
                if (!info.isEncoder()) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    // The match ignores case, so a type reported as "VIDEO/AVC" also counts.
                    if (type.equalsIgnoreCase(MIME)) {
                        return info.getCapabilitiesForType(MIME);
                    }
                }
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    /**
     * The byte layout to feed: semi-planar when the encoder takes it, else planar.
     */
    public static int getSupportedColorFormat() {
        MediaCodecInfo.CodecCapabilities caps = encoderCapabilities();
        if (caps != null) {
            for (int format : caps.colorFormats) {
                if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                    return format;
                }
            }
        }
        // Planar is the fallback whenever semi-planar isn't listed or no encoder was found; it is
        // returned without checking that the encoder lists it.
        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
    }

    public static int getColorFormat() {
        return getSupportedColorFormat();
    }

    public static boolean isSurfaceSupported(Context context, VideoConfiguration configuration) {
        // MediaCodec gained surface input (createInputSurface) in API 18, so lower levels always
        // answer false.
        if (Build.VERSION.SDK_INT < 18) {
            return false;
        }
        MediaCodecInfo.CodecCapabilities caps = encoderCapabilities();
        if (caps == null) {
            return false;
        }
        for (int format : caps.colorFormats) {
            if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
                return true;
            }
        }
        return false;
    }
}
