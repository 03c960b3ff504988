/*
 * Serializable snapshot of a bubble's transform, pixel size, text and font path, defaulting to
 * scale 1, no rotation and empty strings.
 */
package com.uc.vadda.ui.ugc.edit.bubble;

import java.io.Serializable;

public class BubbleState implements Serializable {
    public float scale = 1.0f, rotation = 0f, translationX, translationY;
    public int width;
    public int height;
    public String text = "", fontPath = "";
}
