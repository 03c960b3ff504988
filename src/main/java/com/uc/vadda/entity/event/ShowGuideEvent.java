package com.uc.vadda.entity.event;

/**
 * 显示引导事件
 */
public class ShowGuideEvent implements BaseEvent {
}
