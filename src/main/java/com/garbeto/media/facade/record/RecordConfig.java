/*
 * Immutable camera settings built through a Builder and passed on by CameraHolder.setConfig. The
 * Builder can change only resolution and camera facing. Frame rate, focus mode, zoom ratio and
 * orientation always take the defaults, so createDefault gives 1280x720, front camera, 24 fps,
 * BOTH focus, zoom 0.5 and portrait.
 */
package com.garbeto.media.facade.record;

public final class RecordConfig {


    public final int width;
    public final int height;
    public final CameraFacing cameraFacing;
    public final int frameRate;
    public final FocusMode focusMode;
    public final float zoomRatio;
    public final Orientation orientation;

    private RecordConfig(RecordConfig.Builder builder) {
        width = builder.width;
        height = builder.height;
        cameraFacing = builder.cameraFacing;
        frameRate = builder.frameRate;
        orientation = builder.orientation;
        focusMode = builder.focusMode;
        zoomRatio = builder.zoomRatio;
    }

    public static RecordConfig createDefault() {
        return new RecordConfig.Builder().build();
    }


    public static class Builder {
        /**
         * Width and height are stored as given; setResolution neither checks them nor swaps them
         * for orientation.
         */
        private int width = 1280;
        private int height = 720;
        private CameraFacing cameraFacing = defaultCameraFacing;
        private int frameRate = 24;
        private FocusMode focusMode = defaultFocusMode;
        private float zoomRatio = 0.5f;
        private Orientation orientation = defaultOrientation;

        public RecordConfig.Builder setResolution(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setCameraFacing(CameraFacing cameraFacing) {
            this.cameraFacing = cameraFacing;
            return this;
        }

        public RecordConfig build() {
            return new RecordConfig(this);
        }
    }

    /**
     * These static defaults are set when the class initialises, before any Builder instance
     * exists, so the Builder's field initialisers always see them.
     */
    public static final CameraFacing defaultCameraFacing = CameraFacing.FRONT;
    public static final Orientation defaultOrientation = Orientation.PORTRAIT;
    public static final FocusMode defaultFocusMode = FocusMode.BOTH;

    public enum CameraFacing {
        FRONT, BACK
    }

    public enum FocusMode {
        AUTO, TOUCH, BOTH
    }

    public enum Orientation {
        LANDSCAPE, PORTRAIT
    }

}
