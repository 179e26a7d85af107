// Stand-in for Minecraft 1.20.1: net.minecraft.nbt.StringTag (only what Draroza calls).
package net.minecraft.nbt;

public class StringTag implements Tag {
}
