// Stand-in for Forge 1.20.1: net.minecraftforge.event.entity.living.ShieldBlockEvent (only what Draroza calls).
package net.minecraftforge.event.entity.living;

public class ShieldBlockEvent extends LivingEvent {
}
