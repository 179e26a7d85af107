// Stand-in for Minecraft 1.20.1: net.minecraft.tags.ItemTags (only what Draroza calls).
package net.minecraft.tags;

public class ItemTags {
}
