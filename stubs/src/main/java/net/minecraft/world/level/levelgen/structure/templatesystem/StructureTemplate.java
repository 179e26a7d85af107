// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate (only what Draroza calls).
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplate {
}
