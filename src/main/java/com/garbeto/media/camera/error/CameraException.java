package com.garbeto.media.camera.error;

/**
 * 描述：The type Camera exception.
 */
public class CameraException extends Exception {
}
