/*
 * Shares GL textures keyed by image path with reference counting: get creates or reuses a Texture
 * and raises its count, and release lowers the count and disposes and unmaps the texture at zero.
 * updateAll runs on the GL thread and loads every mapped texture that is neither loaded nor
 * failed. disposeAll frees every GL object when the context is lost but keeps the entries that are
 * still held. The instance lock guards the map, while the placeholder id is plain state set and
 * cleared on the GL thread.
 */
package com.uc.falcon.graphics.texture;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Shares image textures by path with a reference count: get hands one out, release gives it back
 * and frees it when nobody holds it any more.
 */
public class TextureManager {
    private static TextureManager instance;
    private final HashMap<String, Texture> textures = new HashMap<>();
    /**
     * GL name of the 1x1 placeholder; 0 means there is none, either before initPlaceholder or
     * after disposeAll.
     */
    private int placeholder;

    public static synchronized TextureManager getInstance() {
        if (instance == null) {
            instance = new TextureManager();
        }
        return instance;
    }

    /**
     * A 1x1 transparent texture bound while an image is not loaded yet. Needs the GL thread.
     */
    public void initPlaceholder() {
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
        // A new direct buffer is zero-filled, so its 4 bytes make one RGBA pixel with every
        // channel 0.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 1, 1, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, ByteBuffer.allocateDirect(4));
        placeholder = tex[0];
    }

    int placeholderId() {
        return placeholder;
    }

    /**
     * Returns null for a null path.
     */
    public synchronized Texture get(String path) {
        if (path == null) {
            return null;
        }
        Texture texture = textures.get(path);
        if (texture == null) {
            texture = new Texture(path);
            textures.put(path, texture);
        }
        texture.refCount++;
        return texture;
    }

    public synchronized void release(Texture texture) {
        // The identity check ignores a Texture whose path now maps to a different object, such as
        // one unmapped by an earlier release or by disposeAll, so a stale handle cannot lower the
        // count of the live entry.
        if (texture == null || textures.get(texture.path) != texture) {
            return;
        }
        if (--texture.refCount <= 0) {
            texture.dispose();
            textures.remove(texture.path);
        }
    }

    /**
     * Uploads the textures handed out since the last frame. Needs the GL thread.
     */
    public synchronized void updateAll() {
        for (Texture texture : textures.values()) {
            if (!texture.isLoaded() && !texture.failed) {
                texture.load();
            }
        }
    }

    /**
     * Frees every GL texture (the GL context is going away); textures still held load again on
     * their next bind.
     */
    public synchronized void disposeAll() {
        for (Iterator<Texture> it = textures.values().iterator(); it.hasNext(); ) {
            Texture texture = it.next();
            texture.dispose();
            if (texture.refCount <= 0) {
                it.remove();
            }
        }
        if (placeholder != 0) {
            GLES20.glDeleteTextures(1, new int[]{placeholder}, 0);
            placeholder = 0;
        }
    }
}
