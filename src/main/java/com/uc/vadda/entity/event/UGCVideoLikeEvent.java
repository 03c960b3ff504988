/*
 * Event carrying a video object and whether it was liked (true) or unliked (false).
 */
package com.uc.vadda.entity.event;

import com.uc.vadda.ui.ugc.UgcVideo;

/**
 * UGC视频喜欢消息
 * 
 *
 */
public class UGCVideoLikeEvent implements BaseEvent {
	public UgcVideo mUGCVideo;
	public boolean mIsLike;
	public UGCVideoLikeEvent(UgcVideo ugcVideo, boolean isLike)
	{
		mUGCVideo = ugcVideo;
		mIsLike = isLike;
	}
}
