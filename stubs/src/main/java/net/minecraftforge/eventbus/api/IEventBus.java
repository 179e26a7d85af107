// Stand-in for Forge 1.20.1: net.minecraftforge.eventbus.api.IEventBus (only what Draroza calls).
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /**
     * A Class registers its public static @SubscribeEvent methods; any other object its public
     * instance @SubscribeEvent methods. Each method takes one event parameter, and receives that
     * event type and its subtypes.
     */
    void register(Object target);

    <T extends Event> void addListener(Consumer<T> consumer);

    /** Runs the listeners in priority order; returns whether the event ended up canceled. */
    boolean post(Event event);
}
