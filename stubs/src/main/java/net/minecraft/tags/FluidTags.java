// Stand-in for Minecraft 1.20.1: net.minecraft.tags.FluidTags (only what Draroza calls).
package net.minecraft.tags;

public class FluidTags {
}
