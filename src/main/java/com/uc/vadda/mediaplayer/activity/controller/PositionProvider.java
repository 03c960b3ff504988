/*
 * Exposes the player's current playback position as a long.
 */
package com.uc.vadda.mediaplayer.activity.controller;

public interface PositionProvider {
    long getCurrentPosition();
}
