/*
 * The single shared manager runs a small state machine. openCamera moves INIT to OPENED,
 * startPreview moves to PREVIEW, stopPreview returns to OPENED and closeCamera returns to INIT.
 * The usual order is open, set texture and callbacks, setupPreview, then startPreview. The texture
 * and callbacks are also kept in fields so switchCamera can reapply them to the new device.
 * Preview size, focus, zoom and metering each do a read-modify-write of Camera.Parameters, while
 * the record config supplies facing, resolution and orientation.
 */
package com.garbeto.media.camera;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.garbeto.media.camera.error.CameraConfigException;
import com.garbeto.media.camera.error.CameraException;
import com.garbeto.media.camera.error.CameraParamException;
import com.garbeto.media.camera.error.CameraStateException;
import com.garbeto.media.camera.error.CameraWrapperException;
import com.garbeto.media.facade.record.RecordConfig;
import com.garbeto.media.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The one Camera1 device of the process: open (by the record config's facing), preview on a
 * SurfaceTexture, switch, zoom, focus, close.
 */
public class CameraManager {
    private static final String TAG = "CameraManager";

    public enum CameraState {
        INIT, OPENED, PREVIEW
    }

    private static final CameraManager instance = new CameraManager();
    /**
     * This config holds until setConfig or switchCamera replaces it. openCamera, setupPreview and
     * isLandscape read it.
     */
    private RecordConfig config = RecordConfig.createDefault();
    private CameraController controller;
    private CameraState state = CameraState.INIT;
    /**
     * The texture and both callbacks are remembered for switchCamera; releaseCamera clears them
     * and closeCamera keeps them.
     */
    private SurfaceTexture texture;
    private Camera.PreviewCallback previewCallback;
    private Camera.ErrorCallback errorCallback;

    public static CameraManager getInstance() {
        return instance;
    }

    public synchronized void setConfig(RecordConfig config) {
        this.config = config;
    }

    public CameraState getState() {
        return state;
    }

    /**
     * Opens the camera facing the configured way (the first camera if there is none).
     */
    synchronized void openCamera() throws CameraException, CameraParamException {
        boolean front = config.cameraFacing == RecordConfig.CameraFacing.FRONT;
        int wanted = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        // The id starts at 0, so when no camera has the wanted facing the first camera opens.
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == wanted) {
                id = i;
                break;
            }
        }
        // The info is re-read for the chosen id because, when nothing matched, the loop left it
        // holding the last camera checked.
        Camera.getCameraInfo(id, info);
        Camera camera;
        try {
            // Camera.open throws RuntimeException when the camera is in use or can't be reached;
            // it is turned into CameraException.
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            Logger.error(TAG, "open failed: " + e.getMessage());
            throw new CameraException();
        }
        if (camera == null) {
            throw new CameraException();
        }
        // Both callers shown reach this point with no camera open: CameraInitializer only in INIT,
        // and switchCamera after closeCamera.
        controller = new CameraController(id, info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? CameraController.FACING_FRONT : CameraController.FACING_BACK, camera);
        state = CameraState.OPENED;
    }

    public CameraController getController() {
        return controller;
    }

    public CameraController getCurrentController() {
        return controller;
    }

    /**
     * The texture is remembered even with no camera open. openCamera does not apply it, but
     * switchCamera does.
     */
    public synchronized void setPreviewTexture(SurfaceTexture texture) {
        this.texture = texture;
        if (controller != null) {
            try {
                controller.camera.setPreviewTexture(texture);
            } catch (Exception e) {
                Logger.error(TAG, "preview texture: " + e.getMessage());
            }
        }
    }

    public synchronized void setErrorCallback(Camera.ErrorCallback callback) {
        this.errorCallback = callback;
        if (controller != null) {
            controller.camera.setErrorCallback(callback);
        }
    }

    public synchronized void setPreviewCallback(Camera.PreviewCallback callback) {
        this.previewCallback = callback;
        if (controller != null) {
            controller.camera.setPreviewCallback(callback);
        }
    }

    /**
     * Picks the preview size nearest the configured resolution, the frame rate and focus mode.
     */
    public synchronized void setupPreview() throws CameraWrapperException, CameraConfigException,
            CameraStateException {
        // This needs an open camera; the preview size must be set before startPreview.
        if (controller == null || state == CameraState.INIT) {
            throw new CameraStateException();
        }
        Camera.Parameters params;
        try {
            params = controller.camera.getParameters();
        } catch (RuntimeException e) {
            throw new CameraWrapperException(e);
        }
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty()) {
            throw new CameraConfigException();
        }
        // Long and short sides are compared, so orientation doesn't matter. For a wanted 720x1280,
        // a 1920x1080 candidate scores 640 + 360 = 1000 and 1280x720 scores 0.
        int wantLong = Math.max(config.width, config.height);
        int wantShort = Math.min(config.width, config.height);
        Camera.Size best = sizes.get(0);
        long bestScore = Long.MAX_VALUE;
        for (Camera.Size size : sizes) {
            long score = Math.abs(Math.max(size.width, size.height) - wantLong)
                    + Math.abs(Math.min(size.width, size.height) - wantShort);
            // Strict less-than keeps the earliest of equally scored sizes.
            if (score < bestScore) {
                bestScore = score;
                best = size;
            }
        }
        params.setPreviewSize(best.width, best.height);
        List<String> focusModes = params.getSupportedFocusModes();
        // Continuous video focus is set only when listed as supported; otherwise the device's
        // current focus mode stays.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        try {
            controller.camera.setParameters(params);
        } catch (RuntimeException e) {
            throw new CameraWrapperException(e);
        }
        // The chosen size is recorded only after setParameters succeeded.
        controller.width = best.width;
        controller.height = best.height;
    }

    public synchronized void startPreview() {
        if (controller != null) {
            // If startPreview throws, the exception propagates before the state changes, so the
            // state stays OPENED.
            controller.camera.startPreview();
            state = CameraState.PREVIEW;
        }
    }

    public synchronized void stopPreview() {
        if (controller != null && state == CameraState.PREVIEW) {
            controller.camera.stopPreview();
            state = CameraState.OPENED;
        }
    }

    public boolean isPreviewAvailable() {
        return state == CameraState.PREVIEW;
    }

    public boolean isRunning() {
        return state == CameraState.PREVIEW;
    }

    public boolean isLandscape() {
        // Orientation comes from the record config, not from the device's current rotation.
        return config.orientation == RecordConfig.Orientation.LANDSCAPE;
    }

    /**
     * Which way the open camera faces, which tells frame consumers how the image is turned.
     */
    public RecordConfig.CameraFacing getFacing() {
        // With no camera open this answers FRONT.
        return controller != null && controller.facing == CameraController.FACING_BACK
                ? RecordConfig.CameraFacing.BACK : RecordConfig.CameraFacing.FRONT;
    }

    public synchronized void closeCamera() {
        if (controller != null) {
            // The preview callback is cleared before stopping and releasing so no more frames are
            // delivered once the camera goes.
            controller.camera.setPreviewCallback(null);
            if (state == CameraState.PREVIEW) {
                controller.camera.stopPreview();
            }
            controller.camera.release();
            controller = null;
        }
        // The state returns to INIT even when nothing was open, which lets CameraInitializer open
        // again.
        state = CameraState.INIT;
    }

    public synchronized void releaseCamera() {
        closeCamera();
        texture = null;
        previewCallback = null;
        errorCallback = null;
    }

    /**
     * Reopens the other camera on the same texture and callbacks.
     */
    public synchronized void switchCamera() {
        // Whether preview was running is captured before closeCamera resets the state to INIT.
        boolean wasPreview = state == CameraState.PREVIEW;
        RecordConfig.CameraFacing next = controller != null && controller.facing == CameraController.FACING_FRONT
                ? RecordConfig.CameraFacing.BACK : RecordConfig.CameraFacing.FRONT;
        closeCamera();
        // Only the resolution and the new facing carry over into the rebuilt config; any other
        // setting is left to the Builder.
        config = new RecordConfig.Builder().setResolution(config.width, config.height)
                .setCameraFacing(next).build();
        try {
            // The steps run in the usual setup order. On failure the exception is logged and the
            // switch stops at that step, so state shows how far it got.
            openCamera();
            setPreviewTexture(texture);
            setErrorCallback(errorCallback);
            setupPreview();
            setPreviewCallback(previewCallback);
            if (wasPreview) {
                startPreview();
            }
        } catch (Exception e) {
            Logger.error(TAG, "switch failed: " + e);
        }
    }

    /**
     * One zoom step in or out; returns the zoom now in use as a share of the range, 0..1.
     */
    public synchronized float zoom(boolean in) {
        if (controller == null) {
            return 0f;
        }
        Camera.Parameters params = controller.camera.getParameters();
        if (!params.isZoomSupported() || params.getMaxZoom() <= 0) {
            return 0f;
        }
        // The zoom is clamped to 0..max: with max 30, stepping in at 30 stays 30, and stepping out
        // at 0 stays 0.
        int zoom = Math.max(0, Math.min(params.getMaxZoom(), params.getZoom() + (in ? 1 : -1)));
        params.setZoom(zoom);
        controller.camera.setParameters(params);
        // The result is a share of the range, for example 15 / 30 = 0.5.
        return (float) zoom / params.getMaxZoom();
    }

    public synchronized void autoFocus(Camera.AutoFocusCallback callback) {
        // Outside preview the request is dropped and the callback is never called.
        if (controller == null || state != CameraState.PREVIEW) {
            return;
        }
        try {
            controller.camera.autoFocus(callback);
        } catch (RuntimeException e) {
            // A failed request still answers false, so a caller waiting on the callback is not
            // left hanging.
            callback.onAutoFocus(false, controller.camera);
        }
    }

    /**
     * Focuses and meters on the point x, y of a view of height x width.
     */
    public void meterFocus(int x, int y, int height, int width) {
        setAreas(x, y, height, width, true);
    }

    /**
     * Meters exposure alone on the point x, y of a view of height x width.
     */
    public void meterExposure(int x, int y, int height, int width) {
        setAreas(x, y, height, width, false);
    }

    private synchronized void setAreas(int x, int y, int height, int width, boolean focus) {
        if (controller == null || width <= 0 || height <= 0) {
            return;
        }
        Camera.Parameters params = controller.camera.getParameters();
        // The view point is mapped to the camera's -1000..1000 area space: with width 1080, x 540
        // gives 0 and x 1080 gives 1000. x is scaled by width and y by height as given, with no
        // turn for sensor orientation.
        int cx = x * 2000 / width - 1000;
        int cy = y * 2000 / height - 1000;
        // The area is a 200-unit square around the point, cut at the bounds. x 0 gives
        // -1000..-900.
        Rect rect = new Rect(Math.max(-1000, cx - 100), Math.max(-1000, cy - 100),
                Math.min(1000, cx + 100), Math.min(1000, cy + 100));
        List<Camera.Area> areas = new ArrayList<>();
        areas.add(new Camera.Area(rect, 1000));
        // Focus areas are set only when asked for and supported; metering areas are set whenever
        // the device supports any.
        if (focus && params.getMaxNumFocusAreas() > 0) {
            params.setFocusAreas(areas);
        }
        if (params.getMaxNumMeteringAreas() > 0) {
            params.setMeteringAreas(areas);
        }
        try {
            controller.camera.setParameters(params);
        } catch (RuntimeException e) {
            Logger.error(TAG, "metering: " + e.getMessage());
        }
    }
}
