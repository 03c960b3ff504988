/*
 * Process-wide record of the GLES version number. It reads 2 until setGlVersion stores another
 * value, and volatile makes that update visible across threads.
 */
package com.garbeto.media.gl;

/**
 * Remembers which GLES version the preview surface got, for the encoders and for reports.
 */
public class EglManager {
    private static final EglManager instance = new EglManager();
    private volatile int version = 2;

    public static EglManager getInstance() {
        return instance;
    }

    public int getVersion() {
        return version;
    }

    public void setGlVersion(int version) {
        this.version = version;
    }
}
