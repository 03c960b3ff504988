/*
 * Event with public video id and path fields, left for the sender to fill.
 */
package com.uc.vadda.entity.event;

/**
 * UGC视频上传成功消息
 */
public class UGCVideoUploadSuccessEvent implements BaseEvent {
    public String videoId;
    public String videoPath;
}
