/*
 * Event object holding the id of a disliked video, passed to its constructor.
 */
package com.uc.vadda.entity.event;

/**
 * UGC视频不喜欢消息
 * 
 *
 */
public class UGCVideoDislikeEvent {
	public String videoID;
	public UGCVideoDislikeEvent(String videoId)
	{
		videoID = videoId;
	}
}
