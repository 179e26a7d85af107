// Stand-in for Forge 1.20.1: net.minecraftforge.eventbus.api.Event (only what Draroza calls).
package net.minecraftforge.eventbus.api;

/** Base of every event: cancellation (for @Cancelable events). */
public class Event {

    private boolean canceled;

    public Event() {
    }

    /** An event is cancelable when its class or one of its superclasses carries @Cancelable. */
    public boolean isCancelable() {
        for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(Cancelable.class)) return true;
        }
        return false;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        if (!isCancelable()) {
            throw new UnsupportedOperationException("Attempted to call Event#setCanceled() on a non-cancelable event of type: "
                    + getClass().getCanonicalName());
        }
        canceled = cancel;
    }
}
