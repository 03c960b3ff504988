package com.garbeto.media.camera.error;

/**
 * 描述：The type Camera config exception.
 */
public class CameraConfigException extends Exception {
}
