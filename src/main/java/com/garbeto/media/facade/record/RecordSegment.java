/*
 * Serializable record of one recorded segment: its file path and its duration.
 */
package com.garbeto.media.facade.record;

import java.io.Serializable;

public class RecordSegment implements Serializable {
    public String path;
    public long duration;
}
