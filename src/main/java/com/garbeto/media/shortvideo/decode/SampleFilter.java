package com.garbeto.media.shortvideo.decode;

/**
 * Returns whether samples from the given source are accepted.
 */
public interface SampleFilter {
    boolean accept(int sampleSource);
}
