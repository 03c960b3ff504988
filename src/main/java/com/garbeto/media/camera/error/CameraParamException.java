package com.garbeto.media.camera.error;

/**
 * 描述：The type Camera param exception.
 */
public class CameraParamException extends Exception {
}
