/*
 * Image texture that is uploaded lazily. load reads a Bitmap through the manager's resource
 * storage, turns it into a GL texture and frees the Bitmap. bind uploads on demand or binds the
 * placeholder instead, and dispose deletes the GL texture. Width and height are valid only after a
 * successful load.
 */
package com.uc.falcon.graphics.texture;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.uc.falcon.FalconManager;
import com.uc.falcon.base.Disposable;
import com.uc.falcon.graphics.gl.GlUtils;

/**
 * An image texture read through FalconManager.resourceStorage. It is uploaded on the GL thread by
 * load (or the first bind); until then the manager's placeholder is bound in its place.
 */
public class Texture implements Disposable {
    final String path;
    int refCount;
    private int textureId;
    private int width;
    private int height;
    /**
     * Set when the image could not be read; nothing in this class clears it.
     */
    boolean failed;

    Texture(String path) {
        this.path = path;
    }

    /**
     * Returns 0 once the image is on the GPU, -268435454 when the image can't be read.
     */
    public int load() {
        // Already uploaded: returns 0 without reading the image again.
        if (textureId != 0) {
            return 0;
        }
        Bitmap bitmap = FalconManager.resourceStorage.load(path, Bitmap.class);
        if (bitmap == null) {
            failed = true;
            // Reports the failure as a level-8193 error event, with the path as payload, before
            // returning the code.
            FalconManager.eventListener.dispatch(8193, -268435454, "texture load failed", path);
            return -268435454;
        }
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        textureId = GlUtils.createTextureFromBitmap(bitmap);
        // Width and height are taken before recycle, because the Bitmap cannot be read afterwards.
        bitmap.recycle();
        return 0;
    }

    public boolean isLoaded() {
        return textureId != 0;
    }

    public void bind(int unit) {
        // Each bind while nothing is uploaded calls load again, including after a failed read or a
        // dispose.
        if (textureId == 0) {
            load();
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        // The chosen unit is bound whether or not the upload worked.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
                textureId != 0 ? textureId : TextureManager.getInstance().placeholderId());
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public void dispose() {
        // Resetting the id lets a later bind or load upload the image again; a second dispose does
        // nothing.
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
    }
}
