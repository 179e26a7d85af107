// Stand-in for Forge 1.20.1: net.minecraftforge.event.level.PistonEvent (only what Draroza calls).
package net.minecraftforge.event.level;

public abstract class PistonEvent extends BlockEvent {
}
