package com.uc.falcon.base;

import com.uc.falcon.base.model.FalconEvent;

/**
 * Effect pipeline: loadTexture loads an effect path, createTexture renders a frame and returns the
 * texture to show, start frees GL state, onEvent hands detection results over.
 */
public interface Engine {
    int loadTexture(String path);

    int createTexture(int width, int height, int textureId);

    void start();

    void onEvent(FalconEvent event);
}
