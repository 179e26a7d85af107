// Stand-in for Minecraft 1.20.1: net.minecraft.resources.ResourceKey (only what Draroza calls).
package net.minecraft.resources;

public class ResourceKey<T> {
}
