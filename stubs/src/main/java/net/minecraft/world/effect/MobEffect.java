// Stand-in for Minecraft 1.20.1: net.minecraft.world.effect.MobEffect (only what Draroza calls).
package net.minecraft.world.effect;

public class MobEffect {
}
