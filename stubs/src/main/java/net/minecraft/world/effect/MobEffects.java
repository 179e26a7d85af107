// Stand-in for Minecraft 1.20.1: net.minecraft.world.effect.MobEffects (only what Draroza calls).
package net.minecraft.world.effect;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/** The vanilla effects Draroza gives, registered as "minecraft:<name>". */
public class MobEffects {
    /** REGENERATION. */
    public static final MobEffect f_19605_ = register("regeneration");
    /** HUNGER. */
    public static final MobEffect f_19612_ = register("hunger");
    /** WEAKNESS. */
    public static final MobEffect f_19613_ = register("weakness");
    /** POISON. */
    public static final MobEffect f_19614_ = register("poison");

    private static MobEffect register(String name) {
        return Registry.register(BuiltInRegistries.f_256974_, name, new MobEffect());
    }
}
