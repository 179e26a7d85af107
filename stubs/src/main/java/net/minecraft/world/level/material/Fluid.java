// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.material.Fluid (only what Draroza calls).
package net.minecraft.world.level.material;

public class Fluid {
}
