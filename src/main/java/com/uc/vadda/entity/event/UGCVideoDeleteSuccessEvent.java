/*
 * Event carrying the id of a deleted video, set at construction.
 */
package com.uc.vadda.entity.event;

/**
 * UGC视频删除成功消息
 */
public class UGCVideoDeleteSuccessEvent implements BaseEvent {
    /**删除的视频id*/
    public String videoId;
    public UGCVideoDeleteSuccessEvent(String videoId){
        this.videoId = videoId;
    }
}
