/*
 * Event wrapping a UGCUserDetail reference, stored as given without copying.
 */
package com.uc.vadda.entity.event;

import com.uc.vadda.entity.UGCUserDetail;

/**
 * 用户个人信息变化事件
 * 
 */
public class UGCUserDetailEvent implements BaseEvent {
	public UGCUserDetail mUGCUserDetail;
	public UGCUserDetailEvent(UGCUserDetail userdetail)
	{
		mUGCUserDetail = userdetail;
	}
}
