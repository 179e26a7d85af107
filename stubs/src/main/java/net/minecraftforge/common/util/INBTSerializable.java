// Stand-in for Forge 1.20.1: net.minecraftforge.common.util.INBTSerializable (only what Draroza calls).
package net.minecraftforge.common.util;

public interface INBTSerializable<T extends net.minecraft.nbt.Tag> {
}
