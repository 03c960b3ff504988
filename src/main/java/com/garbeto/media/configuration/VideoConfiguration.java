/*
 * Immutable video settings that only come from Builder, which starts every field at its default.
 * Only size and bitrate can be changed, so fps, ifi and mime always keep their defaults.
 */
package com.garbeto.media.configuration;

/**
 * Encoder settings of a recorded or transcoded video; bitrates in kbps.
 */
public class VideoConfiguration {
    /**
     * The default size is portrait, 540 wide by 960 high.
     */
    public static final int DEFAULT_WIDTH = 540;
    public static final int DEFAULT_HEIGHT = 960;
    public static final int DEFAULT_BPS = 3000;
    public static final int DEFAULT_FPS = 30;
    public static final int DEFAULT_IFI = 1;
    public static final String DEFAULT_MIME = "video/avc";

    public final int width;
    public final int height;
    public final int bps;
    public final int fps;
    public final int ifi;
    public final String mime;

    /**
     * A private constructor means instances are built only through Builder, copying its values at
     * build time.
     */
    private VideoConfiguration(Builder builder) {
        width = builder.width;
        height = builder.height;
        bps = builder.bps;
        fps = builder.fps;
        ifi = builder.ifi;
        mime = builder.mime;
    }

    public static VideoConfiguration createDefault() {
        return new Builder().build();
    }

    public static class Builder {
        private int width = DEFAULT_WIDTH;
        private int height = DEFAULT_HEIGHT;
        private int bps = DEFAULT_BPS;
        private int fps = DEFAULT_FPS;
        private int ifi = DEFAULT_IFI;
        private String mime = DEFAULT_MIME;

        /**
         * Width and height are stored as given, with no checks for zero, negative or odd values.
         */
        public Builder setSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setBps(int bps) {
            this.bps = bps;
            return this;
        }

        /**
         * Each build copies the builder's current values into a new object, so one builder can
         * produce several configurations.
         */
        public VideoConfiguration build() {
            return new VideoConfiguration(this);
        }
    }
}
