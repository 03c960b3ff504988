/*
 * Listener for zoom changes, on the same 0..1 scale that CameraManager.zoom returns.
 */
package com.garbeto.media.camera;

public interface ZoomProgressListener {
    /**
     * zoom is the share of the camera's zoom range in use, 0..1.
     */
    void onZoom(float zoom);
}
