/*
 * Event carrying a message count, set once at construction and read through getmCount.
 */
package com.uc.vadda.entity.event;

/**
 * 新消息事件
 * 
 *
 */
public class FeedbackEvent implements BaseEvent {

	/** 有回复的消息数 */
	private int mCount= 0;
	
	/**
	 * 构造函数
	 * @param count 有回复的消息数
	 */
	public FeedbackEvent(int count) {
		this.mCount = count;
	}
	/**
	 * 获取消息数
	 * 
	 * @return
	 */
	public int getmCount() {
		return mCount;
	}
}
