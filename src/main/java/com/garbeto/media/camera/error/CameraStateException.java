package com.garbeto.media.camera.error;

/**
 * 描述：The type Camera state exception.
 */
public class CameraStateException extends Exception {
}
