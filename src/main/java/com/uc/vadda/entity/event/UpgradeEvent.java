/*
 * Extends EventMessage rather than BaseEvent and passes its message id to the parent constructor.
 */
package com.uc.vadda.entity.event;

import com.uc.vadda.common.eventbus.EventMessage;

public class UpgradeEvent extends EventMessage {
    public UpgradeEvent(int msgId){
        super(msgId);
    }
}
