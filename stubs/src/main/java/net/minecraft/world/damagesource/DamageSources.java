// Stand-in for Minecraft 1.20.1: net.minecraft.world.damagesource.DamageSources (only what Draroza calls).
package net.minecraft.world.damagesource;

public class DamageSources {
}
