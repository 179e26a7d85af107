// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.entity.EntityAccess (only what Draroza calls).
package net.minecraft.world.level.entity;

public interface EntityAccess {
}
