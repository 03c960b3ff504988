/*
 * Holds a sticker's parsed settings and copies them onto a PasterDescriptor for rendering.
 */
package com.uc.vadda.ui.ugc.paster;

/**
 * A 2D sticker's config.json: its size and centre on the 640-unit editing square, when it shows
 * (ms) and the base name of its frame images.
 */
public class DynamicImage {
    public String name;
    public float width;
    public float height;
    /**
     * The default centre of 320 is the middle of the 640 square, used when config.json gives none.
     */
    public float centerX = 320;
    public float centerY = 320;
    public long startTime;
    public long endTime;
    public String fileBaseName;

    /**
     * Copies every field except name.
     */
    public void fillPasterDescriptor(PasterDescriptor descriptor) {
        descriptor.width = width;
        descriptor.height = height;
        descriptor.centerX = centerX;
        descriptor.centerY = centerY;
        descriptor.startTime = startTime;
        descriptor.endTime = endTime;
        descriptor.fileBaseName = fileBaseName;
    }
}
