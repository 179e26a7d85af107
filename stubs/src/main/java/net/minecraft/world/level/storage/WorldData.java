// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.storage.WorldData (only what Draroza calls).
package net.minecraft.world.level.storage;

public interface WorldData {
}
