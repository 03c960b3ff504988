/*
 * Builds an encoder for the configuration's mime and configures it for encoding with the format
 * MediaUtil derives. The caller then creates any input surface before calling start, and owns
 * release.
 */
package com.garbeto.media.codec;

import android.media.MediaCodec;

import com.garbeto.media.configuration.VideoConfiguration;
import com.garbeto.media.utils.MediaUtil;

import java.io.IOException;

/**
 * Creates the surface-input video encoder for a configuration; it throws when the device has none.
 */
public class VideoEncoderFactory {
    public static MediaCodec createSurfaceEncoder(VideoConfiguration configuration) throws IOException {
        MediaCodec codec = MediaCodec.createEncoderByType(configuration.mime);
        codec.configure(MediaUtil.getVideoFormat(configuration), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        return codec;
    }
}
