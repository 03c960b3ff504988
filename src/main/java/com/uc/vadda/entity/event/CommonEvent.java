/*
 * Event carrying one status code, intended to be one of this class's profile-update constants.
 */
package com.uc.vadda.entity.event;

/**
 * 通用事件
 * 
 *
 */
public class CommonEvent implements BaseEvent {
	/**个人资料修改成功*/
	public static final int MSG_USER_UPDATE_PROFILE_SUCC = 1;
	/**个人资料修改失败*/
	public static final int MSG_USER_UPDATE_PROFILE_FAIL = 2;
	
	/**
	 * Holds MSG_USER_UPDATE_PROFILE_SUCC (1) or MSG_USER_UPDATE_PROFILE_FAIL (2), as set by the
	 * constructor.
	 */
	public int mStatus;
	
	public CommonEvent(int status)
	{
		mStatus = status;
	}
}
