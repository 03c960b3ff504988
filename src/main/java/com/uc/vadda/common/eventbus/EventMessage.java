/*
 * Event payload base holding one integer message code fixed at construction, with MSG_EMPTY as the
 * zero default.
 */
package com.uc.vadda.common.eventbus;

/**
 * 消息事件基类
 */
public class EventMessage {
    //空消息，预置的默认消息.
    public final static int MSG_EMPTY = 0;

    private int mMsg;
    public EventMessage(int msg) {
        this.mMsg = msg;
    }

    public int getMsg() {
        return mMsg;
    }

}
