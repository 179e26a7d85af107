// Stand-in for Forge 1.20.1: net.minecraftforge.event.entity.living.LivingEvent (only what Draroza calls).
package net.minecraftforge.event.entity.living;

public abstract class LivingEvent extends net.minecraftforge.event.entity.EntityEvent {
}
