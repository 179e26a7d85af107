// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.storage.DimensionDataStorage (only what Draroza calls).
package net.minecraft.world.level.storage;

public class DimensionDataStorage {
}
