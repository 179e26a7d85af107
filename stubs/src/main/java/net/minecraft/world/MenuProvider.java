// Stand-in for Minecraft 1.20.1: net.minecraft.world.MenuProvider (only what Draroza calls).
package net.minecraft.world;

/** The mod only tests whether a block entity is one. */
public interface MenuProvider {
}
