package com.garbeto.media.shortvideo.decode;

/**
 * Told of a player's error code (1 no track, 2 or 3 codec setup failed, 4 started in the wrong
 * state); the return value is not used.
 */
public interface SampleFilter {
    boolean onError(int errorCode);
}
