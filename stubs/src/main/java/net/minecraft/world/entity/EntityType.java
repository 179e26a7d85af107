// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.EntityType (only what Draroza calls).
package net.minecraft.world.entity;

public class EntityType<T extends Entity> {
}
