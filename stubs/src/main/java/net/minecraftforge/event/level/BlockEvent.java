// Stand-in for Forge 1.20.1: net.minecraftforge.event.level.BlockEvent (only what Draroza calls).
package net.minecraftforge.event.level;

public abstract class BlockEvent extends net.minecraftforge.eventbus.api.Event {
}
