// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.Explosion (only what Draroza calls).
package net.minecraft.world.level;

public abstract class Explosion {
}
