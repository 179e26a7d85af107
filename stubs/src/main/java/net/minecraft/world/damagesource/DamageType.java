// Stand-in for Minecraft 1.20.1: net.minecraft.world.damagesource.DamageType (only what Draroza calls).
package net.minecraft.world.damagesource;

public class DamageType {
}
