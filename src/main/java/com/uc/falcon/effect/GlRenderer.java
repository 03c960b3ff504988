/*
 * Owns the active filter and a frame buffer and applies the loaded effect to each camera frame.
 * loadEffect parses effects off the GL thread and leaves a new filter, an event or a clear request
 * for processTexture. processTexture must run on the thread that owns the GL context: it detects a
 * thread change, initializes shaders and textures again, swaps in the pending filter and draws
 * through the frame buffer. releaseGl frees the GL-side state so initGl can rebuild it.
 */
package com.uc.falcon.effect;

import android.opengl.GLES20;

import com.uc.falcon.FalconManager;
import com.uc.falcon.base.Engine;
import com.uc.falcon.base.Texture;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.filter.config.Effect;
import com.uc.falcon.graphics.ShaderManager;
import com.uc.falcon.graphics.filter.FrameBuffer;
import com.uc.falcon.graphics.filter.IFilter;
import com.uc.falcon.graphics.texture.TextureManager;

/**
 * Renders the current effect onto camera textures. Filter swaps and events are handed over under
 * lock and applied on the GL thread in processTexture.
 */
public class GlRenderer implements Engine {
    private String currentPath;
    private IFilter activeFilter;
    private Texture cacheFbo;
    private int width;
    private int height;
    /**
     * Id of the thread that created the current GL objects; 0 until initGl first runs.
     */
    private long glThreadId = 0;
    private EffectParser parser;
    private FalconEvent pendingEvent;
    private Effect currentEffect;
    /**
     * Filter created by loadEffect and not yet given glInit; processTexture takes it over under
     * lock.
     */
    private IFilter pendingFilter;
    private final Object lock = new Object();
    /**
     * Set by loadEffect(null) outside the lock; the next processTexture drops the active filter.
     */
    private boolean clearRequested = false;
    private boolean glInitialized = false;

    public GlRenderer() {
        this.parser = new EffectParser();
    }

    /**
     * On a thread change the objects made on the old thread are released first, which resets
     * glInitialized and forces shaders, placeholder textures and the active filter to initialize
     * again here.
     */
    public void initGl() {
        long cId = Thread.currentThread().getId();
        if (cId != glThreadId) {
            releaseGl();
            glThreadId = cId;
        }
        if (!glInitialized) {
            ShaderManager.getInstance().initAll();
            TextureManager.getInstance().initPlaceholder();
            if (activeFilter != null) {
                activeFilter.glInit();
            }
            glInitialized = true;
        }
    }

    @Override
    public int loadEffect(String path) {
        // A directory path gets the default file name: 'fx/cat/' becomes 'fx/cat/falcon.json'.
        if (path != null && !path.endsWith(".json")) {
            path = path.replaceAll("/$", "") + "/falcon.json";
        }
        // Loading the same path again is a no-op that returns 0.
        if (path != null && !path.equals(currentPath)) {
            parser.setEffectPath(path);
            currentEffect = parser.parseEffect();
            // On failure -1 is returned and currentPath is kept; activeFilter is untouched, so the
            // previous filter keeps drawing.
            if (currentEffect == null) {
                return -1;
            }
            synchronized (lock) {
                // The filter is only created here; its glInit waits for processTexture on the GL
                // thread.
                pendingFilter = currentEffect.createFilter();
                // A new effect cancels a clear that was requested earlier but not yet applied.
                clearRequested = false;
            }
            if (pendingFilter == null) {
                return -1;
            }
            // effectState learns the effect so detectFaces starts or stops detection to match it.
            FalconManager.effectState.setEffect(currentEffect);
        } else if (path == null) {
            // 清除事件
            onEvent(new FalconEvent());
            // The active filter is disposed on the next processTexture, not here.
            clearRequested = true;
        }
        currentPath = path;
        return 0;
    }

    @Override
    public int processTexture(int width, int height, int textureID) {
        long cId = Thread.currentThread().getId();
        if (cId != glThreadId) {
            initGl();
        }
        if (!glInitialized) {
            return textureID;
        }
        if (width <= 0 || height <= 0) {
            return textureID;
        }
        FalconManager.frameManager.markFrame();

        if (this.width != width || this.height != height) {
            this.width = width;
            this.height = height;
            if (cacheFbo != null) {
                cacheFbo.dispose();
                cacheFbo = null;
            }
            cacheFbo = new FrameBuffer(width, height, true);
        }
        synchronized (lock) {
            // The event goes to the filter that is active before any swap below; with no active
            // filter it waits for a later frame.
            if (pendingEvent != null && activeFilter != null) {
                activeFilter.onEvent(pendingEvent);
                pendingEvent = null;
            }
            if (pendingFilter != null) {
                if (activeFilter != null) {
                    activeFilter.dispose();
                }
                activeFilter = pendingFilter;
                int status = activeFilter.glInit();
                // A failed glInit drops the filter, so frames pass through unchanged, and reports
                // the status.
                if (status != 0) {
                    activeFilter.dispose();
                    activeFilter = null;
                    FalconManager.eventListener.dispatch(8193, status, "glInit failed", null);
                }
                pendingFilter = null;
            }
        }
        if (clearRequested) {
            if (activeFilter != null) {
                activeFilter.dispose();
            }
            activeFilter = null;
            clearRequested = false;
        }
        TextureManager.getInstance().updateAll();
        if (activeFilter != null) {
            // With an active filter the input is copied into cacheFbo, the filter draws, and
            // cacheFbo's cache texture id is returned instead of the input.
            cacheFbo.copy(textureID);
            activeFilter.glProcess(cacheFbo, width, height, textureID);
            textureID = cacheFbo.getCacheTextureId();
        }
        return textureID;
    }

    @Override
    public void releaseGl() {
        // The active filter is disposed but kept, so initGl calls its glInit again; zeroed width
        // and height make the next frame build a new frame buffer.
        if (glInitialized) {
            if (activeFilter != null) {
                activeFilter.dispose();
            }
            if (cacheFbo != null) {
                cacheFbo.dispose();
                cacheFbo = null;
                this.width = this.height = 0;
            }
            TextureManager.getInstance().disposeAll();
            ShaderManager.getInstance().disposeAll();
            // Reading the GL error flag clears any error raised while freeing.
            GLES20.glGetError();
            glInitialized = false;
        }
    }

    @Override
    public void onEvent(FalconEvent e) {
        synchronized (lock) {
            this.pendingEvent = e;
        }
    }
}
