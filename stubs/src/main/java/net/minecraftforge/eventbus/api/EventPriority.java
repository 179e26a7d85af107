// Stand-in for Forge 1.20.1: net.minecraftforge.eventbus.api.EventPriority (only what Draroza calls).
package net.minecraftforge.eventbus.api;

/** Listener order: HIGHEST runs first, LOWEST last. */
public enum EventPriority {
    HIGHEST,
    HIGH,
    NORMAL,
    LOW,
    LOWEST
}
