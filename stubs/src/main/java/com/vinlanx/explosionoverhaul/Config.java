// Stand-in for the Explosion Overhaul mod: com.vinlanx.explosionoverhaul.Config (only what Draroza calls).
package com.vinlanx.explosionoverhaul;

import net.minecraftforge.common.ForgeConfigSpec;

public class Config {

    public static final Config COMMON = new Config();

    /** Scales every crater's radius. */
    public final ForgeConfigSpec.ConfigValue<Double> craterSizeMultiplier =
            new ForgeConfigSpec.ConfigValue<>("craterSizeMultiplier", 1.0);
}
