// Stand-in for Minecraft 1.20.1: net.minecraft.world.MenuProvider (only what Draroza calls).
package net.minecraft.world;

public interface MenuProvider {
}
