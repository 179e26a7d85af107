// Stand-in for Minecraft 1.20.1: net.minecraft.world.SimpleContainer (only what Draroza calls).
package net.minecraft.world;

public class SimpleContainer implements net.minecraft.world.Container {
}
