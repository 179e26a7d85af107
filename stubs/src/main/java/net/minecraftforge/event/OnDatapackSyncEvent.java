// Stand-in for Forge 1.20.1: net.minecraftforge.event.OnDatapackSyncEvent (only what Draroza calls).
package net.minecraftforge.event;

public class OnDatapackSyncEvent extends net.minecraftforge.eventbus.api.Event {
}
