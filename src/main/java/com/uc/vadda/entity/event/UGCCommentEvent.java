/*
 * Event carrying a video id and its comment count as public fields.
 */
package com.uc.vadda.entity.event;

/**
 * UGC评论事件
 * 
 *
 */
public class UGCCommentEvent implements BaseEvent {
	public String mVideoID;//视频id
	public int mCommentCount;//评论个数
}
