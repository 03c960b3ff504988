/*
 * Process-wide holder of at most one analytics receiver. register replaces any earlier receiver,
 * and passing null clears it so that events are dropped.
 */
package com.garbeto.media.facade.tracking;

/**
 * Holds the analytics receiver that the app registers at start (getInstance().register(receiver)).
 */
public class EventReceiverRegistry {
    private static final EventReceiverRegistry instance = new EventReceiverRegistry();
    /**
     * Volatile, so a receiver registered on one thread is seen by senders on other threads.
     */
    private volatile EventReceiver receiver;

    public static EventReceiverRegistry getInstance() {
        return instance;
    }

    public void register(EventReceiver receiver) {
        this.receiver = receiver;
    }

    public EventReceiver getReceiver() {
        return receiver;
    }
}
