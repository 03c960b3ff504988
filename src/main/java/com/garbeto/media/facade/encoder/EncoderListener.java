/*
 * Receives Encoder events; DefaultEncoder reports transcoder interruption as onStop.
 */
package com.garbeto.media.facade.encoder;

public interface EncoderListener {

    void onFinish();
    void onProgress(int percent);
    void onStop();

}
