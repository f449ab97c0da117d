/*
 * Declares the single callback that receives an event's type and payload.
 */
package com.TalraNo.EventManager;

public interface EventListener {
    void onEventFired(EventType type, Object data);
}
