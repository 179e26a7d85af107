// Stand-in for Forge 1.20.1: net.minecraftforge.client.event.ScreenEvent (only what Draroza calls).
package net.minecraftforge.client.event;

public abstract class ScreenEvent extends net.minecraftforge.eventbus.api.Event {
}
