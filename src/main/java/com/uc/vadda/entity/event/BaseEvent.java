package com.uc.vadda.entity.event;

/**
 * 事件基础接口类
 */
public interface BaseEvent {
}
