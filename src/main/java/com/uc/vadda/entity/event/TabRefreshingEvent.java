package com.uc.vadda.entity.event;

/**
 * tab正在刷新事件
 */
public class TabRefreshingEvent implements BaseEvent {
}
