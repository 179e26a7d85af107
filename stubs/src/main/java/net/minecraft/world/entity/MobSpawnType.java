// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.MobSpawnType (only what Draroza calls).
package net.minecraft.world.entity;

public enum MobSpawnType {
    NATURAL,
    COMMAND
}
