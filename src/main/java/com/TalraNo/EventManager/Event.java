package com.TalraNo.EventManager;

import android.os.Handler;
import android.os.Looper;

import com.TalraNo.Common.LogUtils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class Event {
    private static final String TAG = LogUtils.makeLogTag(Event.class);

    private EventType type;
    /**
     * A concurrent set lets listeners be added or removed while fire iterates, without
     * ConcurrentModificationException. Listeners run in the order they were added, so a manager
     * registered first (BarcodeRecognitionManager) has updated its state before the screens ask it.
     */
    private Set<EventListener> listeners = new CopyOnWriteArraySet<EventListener>();
    private Event parent;
    private Handler handler = new Handler(Looper.getMainLooper());

    public Event(EventType type) {
        this.type = type;
    }

    public void addListener(EventListener eventListener) {
        listeners.add(eventListener);
    }

    public void removeListener(EventListener eventListener) {
        listeners.remove(eventListener);
    }

    public void fire() {
        fire(null);
    }

    public void fire(final Object data) {
        LogUtils.LOGD(TAG, "fire: " + type + "; listeners count: " + listeners.size());

        for (final EventListener listener : listeners) {
            // Listeners always run on the main thread. Off-main calls are queued and run after
            // fire returns. Main-thread calls run before it returns.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onEventFired(type, data);
                    }
                });
            } else {
                listener.onEventFired(type, data);
            }
        }

        // Ancestors fire with the same data after this event's listeners. The parent chain must
        // not loop, or this recursion never ends.
        if (parent != null) {
            parent.fire(data);
        }
    }

    public Event getParent() {
        return parent;
    }

    public void setParent(Event parent) {
        this.parent = parent;
    }
}
