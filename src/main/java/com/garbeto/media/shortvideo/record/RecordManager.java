/*
 * Process-wide singleton that relays camera frames to a FrameCallback, texture ids through a
 * Transformer, and start/pause/resume to a RecordController, doing nothing for any collaborator
 * that is not set. It also stores a width and height for other code to read.
 */
package com.garbeto.media.shortvideo.record;

import com.garbeto.media.facade.record.RecordConfig;

public class RecordManager {
    /**
     * volatile makes the double-checked locking below publish a fully built instance to other
     * threads.
     */
    private volatile static RecordManager instance;

    private FrameCallback frameCallback;
    private Transformer transformer;
    private RecordController controller;
    private int width, height;

    public static RecordManager getInstance() {
        // The unlocked check skips locking after creation; the check inside the lock stops two
        // threads from both creating an instance.
        if (instance == null) {
            synchronized (RecordManager.class) {
                if (instance == null) {
                    instance = new RecordManager();
                }
            }
        }
        return instance;
    }

    public void setFrameCallback(FrameCallback frameCallback) {
        this.frameCallback = frameCallback;
    }

    public void setTransformer(Transformer transformer) {
        this.transformer = transformer;
    }

    public void dispatchFrame(byte[] data, int width, int height,
                              RecordConfig.CameraFacing facing) {
        if (frameCallback != null) {
            // BACK maps to 5 and any other value, null included, maps to 31 as the int facing
            // given to the callback.
            frameCallback.onFrame(data, width, height, facing == RecordConfig.CameraFacing.BACK ? 5 : 31);
        }
    }

    public int transform(int textureId) {
        // Without a transformer the texture id is returned unchanged.
        return transformer != null ? transformer.transform(textureId) : textureId;
    }

    /**
     * start, pause and resume forward only when a controller is set and are no-ops otherwise.
     */
    public void start() {
        if (controller != null) {
            controller.start();
        }
    }

    public void pause() {
        if (controller != null) {
            controller.pause();
        }
    }

    public void resume() {
        if (controller != null) {
            controller.resume();
        }
    }

    /**
     * Only stored here for the getters; nothing in this class uses the size.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public interface RecordController {
        void start();
        void pause();
        void resume();
    }

    public interface FrameCallback {
        void onFrame(byte[] data, int width, int height, int facing);
    }

    public interface Transformer {
        int transform(int textureId);
    }
}
