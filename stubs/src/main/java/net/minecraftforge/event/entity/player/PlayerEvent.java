// Stand-in for Forge 1.20.1: net.minecraftforge.event.entity.player.PlayerEvent (only what Draroza calls).
package net.minecraftforge.event.entity.player;

public abstract class PlayerEvent extends net.minecraftforge.event.entity.living.LivingEvent {
}
