// Stand-in for Minecraft 1.20.1: net.minecraft.resources.ResourceLocation (only what Draroza calls).
package net.minecraft.resources;

public class ResourceLocation {
}
