// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.entity.EntityTypeTest (only what Draroza calls).
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
}
