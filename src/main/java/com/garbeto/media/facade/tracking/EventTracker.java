/*
 * Forwards analytics events synchronously, on the caller's thread, to whatever receiver the
 * registry holds at that moment. Both getters hand out the same shared Channel, and track and
 * report take the same path through send.
 */
package com.garbeto.media.facade.tracking;

/**
 * Sends the media library's events to the receiver the app registered; without one they are
 * dropped. The tracker carries measurements, the reporter failures.
 */
public class EventTracker {
    private static final EventTracker instance = new EventTracker();
    private final Channel channel = new Channel();

    public static EventTracker getInstance() {
        return instance;
    }

    public Channel getTracker() {
        return channel;
    }

    public Channel getReporter() {
        return channel;
    }

    public static class Channel {
        public void track(String eventName, Object... params) {
            send(eventName, params);
        }

        public void report(String eventName, Object... params) {
            send(eventName, params);
        }

        private void send(String eventName, Object... params) {
            // Looked up on every send, so a receiver registered later takes effect from the next
            // event. With none registered, the event is discarded.
            EventReceiver receiver = EventReceiverRegistry.getInstance().getReceiver();
            if (receiver != null) {
                receiver.onEvent(eventName, params);
            }
        }
    }
}
