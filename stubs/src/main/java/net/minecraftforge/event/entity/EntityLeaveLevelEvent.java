// Stand-in for Forge 1.20.1: net.minecraftforge.event.entity.EntityLeaveLevelEvent (only what Draroza calls).
package net.minecraftforge.event.entity;

public class EntityLeaveLevelEvent extends EntityEvent {
}
