// Stand-in for Minecraft 1.20.1: net.minecraft.world.damagesource.DamageType (only what Draroza calls).
package net.minecraft.world.damagesource;

/** A kind of damage, known by its message id (e.g. "fall", "arrow"). */
public record DamageType(String msgId) {
}
