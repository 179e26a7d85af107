// Stand-in for Forge 1.20.1: net.minecraftforge.eventbus.EventBus, the working bus behind IEventBus.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * A plain in-process event bus. Listeners are kept in registration order and run by priority.
 * A listener added as a bare Consumer (addListener) carries no visible event type, so it is tried
 * with each event: when the consumer's own cast of the argument fails (a ClassCastException raised
 * right at the call, not inside the listener's body), the event type is remembered as not its type.
 */
public class EventBus implements IEventBus {

    private final String name;
    private final List<Listener> listeners = new ArrayList<>();
    private long order;

    public EventBus(String name) {
        this.name = name;
    }

    private static final class Listener {
        final Class<?> type;            // null: a bare Consumer, type found by trying
        final EventPriority priority;
        final boolean receiveCanceled;
        final Consumer<Event> call;
        final long order;
        final Set<Class<?>> accepted = ConcurrentHashMap.newKeySet();
        final Set<Class<?>> rejected = ConcurrentHashMap.newKeySet();

        Listener(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> call, long order) {
            this.type = type;
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.call = call;
            this.order = order;
        }
    }

    @Override
    public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> cls = isClass ? (Class<?>) target : target.getClass();
        for (Method m : cls.getMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            if (sub == null) continue;
            if (Modifier.isStatic(m.getModifiers()) != isClass) continue;
            Class<?>[] params = m.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent annotation, but takes "
                        + params.length + " arguments or a non-Event argument");
            }
            m.setAccessible(true);
            Object receiver = isClass ? null : target;
            add(new Listener(params[0], sub.priority(), sub.receiveCanceled(), event -> invoke(m, receiver, event), 0));
        }
    }

    private static void invoke(Method m, Object receiver, Event event) {
        try {
            m.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        add(new Listener(null, EventPriority.NORMAL, false, (Consumer<Event>) consumer, 0));
    }

    private synchronized void add(Listener l) {
        listeners.add(new Listener(l.type, l.priority, l.receiveCanceled, l.call, order++));
        listeners.sort(Comparator.comparing((Listener x) -> x.priority).thenComparingLong(x -> x.order));
    }

    /** Drops every listener (the host does this before it loads the mods again in the same JVM). */
    public synchronized void clear() {
        listeners.clear();
    }

    @Override
    public boolean post(Event event) {
        List<Listener> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(listeners);
        }
        Class<?> ec = event.getClass();
        for (Listener l : snapshot) {
            if (l.type != null && !l.type.isAssignableFrom(ec)) continue;
            if (l.type == null && l.rejected.contains(ec)) continue;
            if (event.isCancelable() && event.isCanceled() && !l.receiveCanceled) continue;
            if (l.type != null || l.accepted.contains(ec)) {
                l.call.accept(event);
                continue;
            }
            try {
                l.call.accept(event);
                l.accepted.add(ec);
            } catch (ClassCastException e) {
                if (!castAtCall(e)) throw e;
                l.rejected.add(ec);
            }
        }
        return event.isCancelable() && event.isCanceled();
    }

    /** True when the ClassCastException came from the consumer's cast of its argument, at the call itself. */
    private static boolean castAtCall(ClassCastException e) {
        StackTraceElement[] st = e.getStackTrace();
        if (st.length == 0) return false;
        String top = st[0].getClassName();
        return top.equals(EventBus.class.getName()) || top.contains("$$Lambda");
    }

    @Override
    public String toString() {
        return "EventBus[" + name + "]";
    }
}
