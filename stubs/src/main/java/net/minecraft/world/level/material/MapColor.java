// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.material.MapColor (only what Draroza calls).
package net.minecraft.world.level.material;

public enum MapColor {
}
