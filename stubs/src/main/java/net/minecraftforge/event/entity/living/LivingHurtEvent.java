// Stand-in for Forge 1.20.1: net.minecraftforge.event.entity.living.LivingHurtEvent (only what Draroza calls).
package net.minecraftforge.event.entity.living;

public class LivingHurtEvent extends LivingEvent {
}
