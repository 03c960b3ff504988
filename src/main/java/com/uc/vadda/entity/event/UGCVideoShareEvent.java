/*
 * Event holding the id of a shared video, fixed at construction and readable only through
 * getVideoId.
 */
package com.uc.vadda.entity.event;

/**
 * UGC视频分享成功消息
 * 
 */
public class UGCVideoShareEvent implements BaseEvent {
	private String videoId;
	public UGCVideoShareEvent(String videoId)
	{
		this.videoId = videoId;
	}
	
	public String getVideoId() {
		return videoId;
	}
}
