/*
 * Holds one shared registry of named scheduled tasks in a concurrent map, so lookups and
 * cancellation can come from any thread.
 */
package cn.norrovia.utils.timer.schedule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/**
 * The SDK's named scheduled tasks, so that a task can be found and cancelled by its name.
 */
public class ScheduledManager {
    private static final ScheduledManager instance = new ScheduledManager();
    private final Map<String, Future<?>> tasks = new ConcurrentHashMap<>();

    public static ScheduledManager getInstance() {
        return instance;
    }

    public boolean contains(String name) {
        return tasks.containsKey(name);
    }

    public void cancel(String name) {
        Future<?> task = tasks.remove(name);
        if (task != null) {
            // cancel(false) stops any future runs but lets a run already in progress finish. The
            // name is removed first, so a second cancel for it does nothing.
            task.cancel(false);
        }
    }
}
