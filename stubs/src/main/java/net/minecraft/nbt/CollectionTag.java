// Stand-in for Minecraft 1.20.1: net.minecraft.nbt.CollectionTag (only what Draroza calls).
package net.minecraft.nbt;

public abstract class CollectionTag<T extends Tag> extends java.util.AbstractList<T> implements Tag {
}
