/*
 * Static MediaCodec and MediaExtractor helpers. They open a source and select its first track of a
 * kind, build encoder formats and transcode configurations, and copy codec buffers out. They also
 * round sizes, pick bitrates, find key frames and write ADTS headers for raw AAC frames.
 * getKeyFramePts opens and releases its own extractor; createExtractor hands its extractor to the
 * caller to release.
 */
package com.garbeto.media.utils;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import com.garbeto.media.configuration.AudioConfiguration;
import com.garbeto.media.configuration.VideoConfiguration;
import com.garbeto.media.shortvideo.buffer.BufferChunk;
import com.garbeto.media.shortvideo.probe.DurationProbe;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * MediaCodec / MediaExtractor helpers shared by the recorders, players and transcoders.
 */
public class MediaUtil {
    /**
     * Sample rates in ADTS index order: a rate's position here is the frequency index that
     * generateAdts writes.
     */
    private static final int[] ADTS_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
            22050, 16000, 12000, 11025, 8000, 7350};

    public static MediaExtractor createExtractor(String path) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        return extractor;
    }

    /**
     * Tracks are checked in order and only the first match is selected, so a file with two video
     * tracks uses the first. Nothing is deselected.
     */
    private static int selectTrack(MediaExtractor extractor, String prefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = getMimeTypeFor(extractor.getTrackFormat(i));
            if (mime != null && mime.startsWith(prefix)) {
                extractor.selectTrack(i);
                return i;
            }
        }
        return -1;
    }

    /**
     * Selects the first video track and returns its index, or -1.
     */
    public static int getAndSelectVideoTrackIndex(MediaExtractor extractor) {
        return selectTrack(extractor, "video/");
    }

    /**
     * Selects the first audio track and returns its index, or -1.
     */
    public static int getAndSelectAudioTrackIndex(MediaExtractor extractor) {
        return selectTrack(extractor, "audio/");
    }

    public static String getMimeTypeFor(MediaFormat format) {
        // getString returns null when the key is missing, and selectTrack skips such tracks.
        return format == null ? null : format.getString(MediaFormat.KEY_MIME);
    }

    /**
     * A deep copy of the buffer's valid bytes, so the codec can take the buffer back.
     */
    public static BufferChunk clone(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        BufferChunk chunk = new BufferChunk();
        // Sized to exactly info.size. Working on a duplicate leaves the codec buffer's own
        // position and limit untouched.
        ByteBuffer copy = ByteBuffer.allocate(info.size);
        ByteBuffer src = buffer.duplicate();
        src.position(info.offset);
        src.limit(info.offset + info.size);
        copy.put(src);
        // flip sets position 0 and limit size, so the copy is ready to read.
        copy.flip();
        chunk.data = copy;
        chunk.info = new MediaCodec.BufferInfo();
        // The offset becomes 0 because the copy starts at the payload, so offset 10 with size 100
        // becomes offset 0 with size 100. Time and flags are kept.
        chunk.info.set(0, info.size, info.presentationTimeUs, info.flags);
        return chunk;
    }

    public static AudioConfiguration createAudioEncodeConfiguration(int sampleRate, int channelCount) {
        return new AudioConfiguration(sampleRate, channelCount, AudioConfiguration.DEFAULT_BPS);
    }

    public static MediaFormat getAudioEncodeFormat(AudioConfiguration configuration) {
        MediaFormat format = MediaFormat.createAudioFormat(configuration.mime, configuration.frequency,
                configuration.channelCount);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, configuration.aacProfile);
        // bps is taken in units of 1024 bits per second: 64 gives 65536.
        format.setInteger(MediaFormat.KEY_BIT_RATE, configuration.bps * 1024);
        // The largest input buffer asked of the codec is 16 KiB per queued chunk.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024);
        return format;
    }

    /**
     * Encoder format with colour input from a Surface.
     */
    public static MediaFormat getVideoFormat(VideoConfiguration configuration) {
        // Width and height are rounded up to multiples of 16, so 540x960 becomes 544x960.
        MediaFormat format = MediaFormat.createVideoFormat(configuration.mime,
                getVideoSize(configuration.width), getVideoSize(configuration.height));
        // With the Surface colour format, frames come in through an input Surface from
        // createInputSurface rather than through byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // bps is in kbps: 3000 gives 3000000 bits per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, configuration.bps * 1000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, configuration.fps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, configuration.ifi);
        return format;
    }

    /**
     * An encoder format of the source's size and codec at the given bitrate (kbps).
     */
    public static MediaFormat copyVideoFormat(MediaFormat source, int bitrate) {
        // Unlike getVideoFormat, this uses the source's width and height as they are, with no
        // rounding to 16.
        MediaFormat format = MediaFormat.createVideoFormat(getMimeTypeFor(source),
                source.getInteger(MediaFormat.KEY_WIDTH), source.getInteger(MediaFormat.KEY_HEIGHT));
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate * 1000);
        // A source without a frame rate key falls back to the configuration's default.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, source.containsKey(MediaFormat.KEY_FRAME_RATE)
                ? source.getInteger(MediaFormat.KEY_FRAME_RATE) : VideoConfiguration.DEFAULT_FPS);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, VideoConfiguration.DEFAULT_IFI);
        return format;
    }

    /**
     * Output size and bitrate (kbps) of a transcode; a size of 0 keeps the source's size, turned
     * by the extra rotation when it is 90 or 270.
     */
    public static VideoConfiguration createVideoConfiguration(DurationProbe probe, int width, int height,
                                                              int bitrate, int rotation) {
        int w = width > 0 ? width : probe.getWidth();
        int h = height > 0 ? height : probe.getHeight();
        // The swap is keyed on width alone. With width and height both 0, a 1920x1080 probe and
        // rotation 90 give 1080x1920.
        if (width <= 0 && (rotation == 90 || rotation == 270)) {
            int t = w;
            w = h;
            h = t;
        }
        return new VideoConfiguration.Builder().setSize(w, h).setBps(bitrate).build();
    }

    /**
     * Encoders want sizes in multiples of 16: 540 gives 544.
     */
    public static int getVideoSize(int size) {
        // Integer division floors, so adding 15 first rounds up while exact multiples stay put:
        // 720 stays 720 and 1080 gives 1088.
        return (size + 15) / 16 * 16;
    }

    /**
     * Bitrate in kbps for a source of this size: about 3 bits per pixel per second per 1000.
     */
    public static int getDefaultBitrate(int width, int height) {
        long pixels = (long) width * height;
        // The comparison is by pixel count, so orientation doesn't matter: 720x1280 gets 3500,
        // 540x960 gets 3000, and anything smaller gets 2500.
        if (pixels >= 1280L * 720) {
            return 3500;
        } else if (pixels >= 960L * 540) {
            return 3000;
        }
        return 2500;
    }

    /**
     * The time of the key frame at or before timeUs.
     */
    public static long getKeyFramePts(String path, long timeUs) throws IOException {
        MediaExtractor extractor = createExtractor(path);
        try {
            if (getAndSelectVideoTrackIndex(extractor) < 0) {
                // Without a video track the requested time comes back unchanged.
                return timeUs;
            }
            extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            long pts = extractor.getSampleTime();
            // getSampleTime gives -1 when no sample is there, as past the end, and timeUs is
            // returned then.
            return pts < 0 ? timeUs : pts;
        } finally {
            // The extractor is always released, including when seeking throws.
            extractor.release();
        }
    }

    public static boolean isVerLessThan(int version) {
        return Build.VERSION.SDK_INT < version;
    }

    /**
     * Fills the 7-byte ADTS header of one AAC LC frame of payloadSize bytes.
     */
    public static void generateAdts(byte[] header, int sampleRate, int channelCount, int payloadSize) {
        // A rate missing from the table falls back to index 4, the 44100 entry.
        int rateIndex = 4;
        for (int i = 0; i < ADTS_RATES.length; i++) {
            if (ADTS_RATES[i] == sampleRate) {
                rateIndex = i;
                break;
            }
        }
        // The frame length field counts the 7 header bytes too, so a 200-byte payload gives 207.
        int length = payloadSize + 7;
        // The profile field holds the object type minus one, so 2 (AAC LC) is written as 1.
        int profile = 2;
        header[0] = (byte) 0xFF;
        header[1] = (byte) 0xF1;
        // This byte holds the profile, the rate index and the top bit of the channel count. For
        // 44100 Hz stereo that is (1<<6) + (4<<2) + 0 = 80.
        header[2] = (byte) (((profile - 1) << 6) + (rateIndex << 2) + (channelCount >> 2));
        // The 13-bit length is spread over bytes 3 to 5, with the channel count's low two bits at
        // the top of byte 3. For 207 and stereo, byte 3 is (2<<6) + (207>>11) = 128, byte 4 is
        // (207 & 0x7FF)>>3 = 25, and byte 5 carries (207 & 7)<<5 = 224 in its top bits.
        header[3] = (byte) (((channelCount & 3) << 6) + (length >> 11));
        header[4] = (byte) ((length & 0x7FF) >> 3);
        header[5] = (byte) (((length & 7) << 5) + 0x1F);
        header[6] = (byte) 0xFC;
    }
}
