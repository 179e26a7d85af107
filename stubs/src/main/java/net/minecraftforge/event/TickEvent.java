// Stand-in for Forge 1.20.1: net.minecraftforge.event.TickEvent (only what Draroza calls).
package net.minecraftforge.event;

public abstract class TickEvent extends net.minecraftforge.eventbus.api.Event {
}
