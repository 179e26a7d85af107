// Stand-in for Forge 1.20.1: net.minecraftforge.eventbus.api.GenericEvent (only what Draroza calls).
package net.minecraftforge.eventbus.api;

public class GenericEvent<T> extends Event {
}
