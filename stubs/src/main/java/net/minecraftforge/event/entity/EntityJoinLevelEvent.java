// Stand-in for Forge 1.20.1: net.minecraftforge.event.entity.EntityJoinLevelEvent (only what Draroza calls).
package net.minecraftforge.event.entity;

public class EntityJoinLevelEvent extends EntityEvent {
}
