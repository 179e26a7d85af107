// Stand-in for Minecraft 1.20.1: net.minecraft.nbt.CompoundTag (only what Draroza calls).
package net.minecraft.nbt;

public class CompoundTag implements Tag {
}
