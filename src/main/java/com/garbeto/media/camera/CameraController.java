/*
 * The handle for the open Camera1 device with its id and facing. CameraManager creates it on open
 * and fills width and height after setupPreview has picked a size.
 */
package com.garbeto.media.camera;

import android.hardware.Camera;

/**
 * The camera that is open: its id, facing and the preview size picked for it.
 */
public class CameraController {
    /**
     * These facing codes are the library's own, not Camera.CameraInfo's values; CameraManager maps
     * between the two.
     */
    public static final int FACING_BACK = 1;
    public static final int FACING_FRONT = 2;

    public final int cameraId;
    public final int facing;
    public final Camera camera;
    public int width;
    public int height;

    public CameraController(int cameraId, int facing, Camera camera) {
        this.cameraId = cameraId;
        this.facing = facing;
        this.camera = camera;
    }
}
