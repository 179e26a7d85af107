// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.piston.PistonStructureResolver (only what Draroza calls).
package net.minecraft.world.level.block.piston;

public class PistonStructureResolver {
}
