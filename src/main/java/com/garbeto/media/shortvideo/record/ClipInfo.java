/*
 * Holds a clip's path, volume, start time and end time.
 */
package com.garbeto.media.shortvideo.record;

public class ClipInfo {
    public String path;
    public float volume;
    public long startTime;
    public long endTime;
}
