// Stand-in for Minecraft 1.20.1: net.minecraft.world.effect.MobEffect (only what Draroza calls).
package net.minecraft.world.effect;

/** A kind of status effect; known by the id it is registered under in BuiltInRegistries.MOB_EFFECT. */
public class MobEffect {
    public MobEffect() {
    }
}
