// Stand-in for Forge 1.20.1: net.minecraftforge.event.entity.living.LivingDamageEvent (only what Draroza calls).
package net.minecraftforge.event.entity.living;

public class LivingDamageEvent extends LivingEvent {
}
