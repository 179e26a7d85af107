// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.structure.BoundingBox (only what Draroza calls).
package net.minecraft.world.level.levelgen.structure;

public class BoundingBox {
}
