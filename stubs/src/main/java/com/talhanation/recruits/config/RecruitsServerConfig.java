// Stand-in for the Recruits mod: com.talhanation.recruits.config.RecruitsServerConfig (only what Draroza calls).
package com.talhanation.recruits.config;

import net.minecraftforge.common.ForgeConfigSpec;

public class RecruitsServerConfig {

    /** Xp a recruit needs for his next level. */
    public static final ForgeConfigSpec.ConfigValue<Integer> RecruitsMaxXpForLevelUp =
            new ForgeConfigSpec.ConfigValue<>("RecruitsMaxXpForLevelUp", 250);
    /** Whether bowmen use up arrows. */
    public static final ForgeConfigSpec.BooleanValue RangedRecruitsNeedArrowsToShoot =
            new ForgeConfigSpec.BooleanValue("RangedRecruitsNeedArrowsToShoot", true);
    /** The item a recruit's hire cost is paid in. */
    public static final ForgeConfigSpec.ConfigValue<String> RecruitCurrency =
            new ForgeConfigSpec.ConfigValue<>("RecruitCurrency", "minecraft:emerald");
}
