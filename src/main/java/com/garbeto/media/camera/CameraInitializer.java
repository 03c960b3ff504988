/*
 * Does nothing when the shared CameraManager is already past INIT, fails when the device reports
 * no cameras, and otherwise leaves the opening to the manager.
 */
package com.garbeto.media.camera;

import android.content.Context;
import android.hardware.Camera;

import com.garbeto.media.camera.error.CameraException;
import com.garbeto.media.camera.error.CameraParamException;

/**
 * Opens the camera that the record config asks for, unless one is open already.
 */
public class CameraInitializer {
    public static void init(Context context) throws CameraException, CameraParamException {
        CameraManager manager = CameraManager.getInstance();
        if (manager.getState() != CameraManager.CameraState.INIT) {
            return;
        }
        if (Camera.getNumberOfCameras() <= 0) {
            throw new CameraException();
        }
        manager.openCamera();
    }
}
