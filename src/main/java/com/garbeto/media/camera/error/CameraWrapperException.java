package com.garbeto.media.camera.error;

/**
 * 描述：The type Camera wrapper exception.
 */
public class CameraWrapperException extends Exception {
    /**
     * Keeps the underlying failure as the cause, so callers can read it with getCause().
     */
    public CameraWrapperException(Throwable cause) {
        super(cause);
    }
}
