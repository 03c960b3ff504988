package com.garbeto.media.camera.focus;

import android.hardware.Camera;

import com.garbeto.media.camera.CameraManager;

/**
 * 描述：Callback for auto focus start and stop.
 *
 */
public class AutoFocusHelper implements Camera.AutoFocusCallback {
    /**
     * The interface Focus listener.
     */
    public interface FocusListener {
        /**
         * On focus start.
         */
        void onFocusStart();

        /**
         * On focus result.
         *
         * @param success the success
         */
        void onFocusResult(boolean success);
    }

    /**
     * Optional. While it is null, both start and result notifications are dropped.
     */
    private FocusListener listener;

    /**
     * Sets listener.
     *
     * @param listener the listener
     */
    public void setListener(FocusListener listener) {
        this.listener = listener;
    }

    /**
     * Request focus.
     * If care about focus result, call setListener before.
     */
    public void requestFocus() {
        // The camera request is issued first; onFocusStart is reported only after it.
        CameraManager.getInstance().autoFocus(this);
        if (listener != null) {
            listener.onFocusStart();
        }
    }

    /**
     * Forwards only the success flag; the Camera argument is not used.
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (listener != null) {
            listener.onFocusResult(success);
        }
    }
}
