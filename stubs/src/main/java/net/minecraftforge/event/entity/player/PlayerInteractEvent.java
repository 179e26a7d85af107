// Stand-in for Forge 1.20.1: net.minecraftforge.event.entity.player.PlayerInteractEvent (only what Draroza calls).
package net.minecraftforge.event.entity.player;

public abstract class PlayerInteractEvent extends PlayerEvent {
}
