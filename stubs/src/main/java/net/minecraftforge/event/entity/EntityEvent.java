// Stand-in for Forge 1.20.1: net.minecraftforge.event.entity.EntityEvent (only what Draroza calls).
package net.minecraftforge.event.entity;

public abstract class EntityEvent extends net.minecraftforge.eventbus.api.Event {
}
