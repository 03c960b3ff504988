/*
 * Contract for the effect renderer: callers load an effect, then pass each frame through
 * processTexture and show the texture id it returns.
 */
package com.uc.falcon.base;

import com.uc.falcon.base.model.FalconEvent;

/**
 * Effect pipeline: loadEffect loads an effect path, processTexture renders a frame and returns the
 * texture to show, releaseGl frees GL state, onEvent hands detection results over.
 */
public interface Engine {
    int loadEffect(String path);

    int processTexture(int width, int height, int textureId);

    void releaseGl();

    void onEvent(FalconEvent event);
}
