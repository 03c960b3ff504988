package com.uc.vadda.entity.event;

/**
 * im相关事件
 * 
 *
 */
public class ImEvent implements BaseEvent {
}
