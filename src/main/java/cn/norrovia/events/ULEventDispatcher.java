/*
 * Singleton that maps each event type to its listeners, kept sorted by priority as they are added.
 */
package cn.norrovia.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Events between the SDK's parts. Listeners of a type are called by priority, the highest first, then in the
 * order added, until one stops the event.
 */
public class ULEventDispatcher {
    private static final ULEventDispatcher instance = new ULEventDispatcher();

    private static class Listener {
        final int priority;
        final ULEvent.EventCallBack callBack;

        Listener(int priority, ULEvent.EventCallBack callBack) {
            this.priority = priority;
            this.callBack = callBack;
        }
    }

    private final Map<String, List<Listener>> listeners = new HashMap<>();

    public static ULEventDispatcher getInstance() {
        return instance;
    }

    public synchronized void addEventListener(String type, int priority, ULEvent.EventCallBack callBack) {
        List<Listener> list = listeners.computeIfAbsent(type, key -> new ArrayList<>());
        int index = 0;
        // Moves past every listener of equal or higher priority, so equal priorities keep the
        // order they were added: adding 5, 9, 5 gives 9, 5, 5, with the first 5 ahead.
        while (index < list.size() && list.get(index).priority >= priority) {
            index++;
        }
        list.add(index, new Listener(priority, callBack));
    }

    public synchronized void removeAllEventListeners() {
        // Drops the listeners of every type at once; NorroViaManager.init calls it to remove the
        // listeners of a previous start.
        listeners.clear();
    }

    public void dispatchEventWith(String type, Object data) {
        List<Listener> list;
        synchronized (this) {
            // Copies under the lock and calls the listeners without it, so a listener may add or
            // remove listeners; those changes apply from the next dispatch.
            list = new ArrayList<>(listeners.getOrDefault(type, new ArrayList<>()));
        }
        // A new event for each dispatch, so a stop affects only this dispatch; a type with no
        // listeners does nothing.
        ULEvent event = new ULEvent(data);
        for (Listener listener : list) {
            if (event.isStopped()) {
                break;
            }
            listener.callBack.callEvent(event);
        }
    }
}
