// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.BaseCommandBlock (only what Draroza calls).
package net.minecraft.world.level;

public class BaseCommandBlock {
}
