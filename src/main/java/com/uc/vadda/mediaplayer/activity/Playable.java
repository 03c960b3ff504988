/*
 * Declares an empty interface with no methods, so it adds no behaviour.
 */
package com.uc.vadda.mediaplayer.activity;

public interface Playable {
}
