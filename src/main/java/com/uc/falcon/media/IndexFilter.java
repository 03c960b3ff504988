/*
 * Predicate that decides whether a track, given by its index, is accepted.
 */
package com.uc.falcon.media;

public interface IndexFilter {
    boolean accept(int trackIndex);
}
