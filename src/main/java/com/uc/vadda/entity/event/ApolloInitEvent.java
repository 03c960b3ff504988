/*
 * Marker event type, carrying no data, dispatched through the BaseEvent family.
 */
package com.uc.vadda.entity.event;

public class ApolloInitEvent implements BaseEvent {
}
