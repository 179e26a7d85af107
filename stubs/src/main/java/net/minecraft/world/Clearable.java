// Stand-in for Minecraft 1.20.1: net.minecraft.world.Clearable (only what Draroza calls).
package net.minecraft.world;

public interface Clearable {
}
