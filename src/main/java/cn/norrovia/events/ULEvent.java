/*
 * Carries one dispatch's data and a stop flag that ULEventDispatcher checks before each listener.
 */
package cn.norrovia.events;

/**
 * An event of ULEventDispatcher, with its data.
 */
public class ULEvent {
    /**
     * Public and mutable, so a listener can replace the data that later listeners see.
     */
    public Object data;
    private boolean stopped;

    ULEvent(Object data) {
        this.data = data;
    }

    /** The listeners after this one do not get the event. */
    public void stopImmediatePropagation() {
        // Takes effect from the next listener on; the current listener runs to its end.
        stopped = true;
    }

    boolean isStopped() {
        return stopped;
    }

    public interface EventCallBack {
        void callEvent(ULEvent event);
    }
}
