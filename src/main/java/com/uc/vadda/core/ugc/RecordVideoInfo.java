/*
 * Holds a recorded video's file paths, segments, timestamps, geometry and user-entered text, and
 * converts it to and from JSON through JsonUtils; being Serializable, it can also travel through
 * Java serialization.
 */
package com.uc.vadda.core.ugc;

import com.garbeto.media.facade.record.RecordSegment;
import com.uc.vadda.util.JsonUtils;
import com.uc.vadda.util.log.Logger;

import java.io.Serializable;
import java.util.List;

public class RecordVideoInfo implements Serializable {
    public String videoPath;
    public String audioPath;
    public List<RecordSegment> clips;
    public List<Long> timestamps;
    public float scale;
    public int rotation;
    public int width;
    public int height;
    public int frameRate;
    public long duration;
    public String tag;
    public String location;
    public String title;
    public String description;
    public String coverPath;

    public RecordVideoInfo() {
    }

    public static String toJson(RecordVideoInfo recordVideoInfo) {
        return JsonUtils.toJson(recordVideoInfo);
    }

    public static RecordVideoInfo fromJson(String json) {
        RecordVideoInfo videoInfo = null;
        try {
            videoInfo = JsonUtils.fromJson(json, RecordVideoInfo.class);
        } catch (Exception e) {
            Logger.logTaggedWithThrowable("RecordVideoInfo","error",e);
        }
        return videoInfo;
    }
}
