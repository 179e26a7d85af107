// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.LevelAccessor (only what Draroza calls).
package net.minecraft.world.level;

public interface LevelAccessor extends CommonLevelAccessor, LevelWriter {
}
