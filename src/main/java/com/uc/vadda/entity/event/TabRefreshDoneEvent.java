package com.uc.vadda.entity.event;

/**
 * tab刷新完成事件
 */
public class TabRefreshDoneEvent implements BaseEvent {
}
