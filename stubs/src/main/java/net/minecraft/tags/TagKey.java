// Stand-in for Minecraft 1.20.1: net.minecraft.tags.TagKey (only what Draroza calls).
package net.minecraft.tags;

public class TagKey<T> {
}
