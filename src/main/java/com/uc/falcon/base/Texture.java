/*
 * Contract for a double-buffered render target; dispose frees its GL objects.
 */
package com.uc.falcon.base;

/**
 * A render target that filters draw into: bind makes it the current framebuffer, swap flips the
 * double buffer, and the cache texture id is the side that holds the last drawn frame.
 */
public interface Texture extends Disposable {
    void bind();

    void unBind();

    void swap();

    void copy(int source);

    int getCacheTextureId();

    int getWidth();

    int getHeight();
}
