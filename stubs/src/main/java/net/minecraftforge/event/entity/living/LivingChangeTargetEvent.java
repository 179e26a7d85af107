// Stand-in for Forge 1.20.1: net.minecraftforge.event.entity.living.LivingChangeTargetEvent (only what Draroza calls).
package net.minecraftforge.event.entity.living;

public class LivingChangeTargetEvent extends LivingEvent {
}
