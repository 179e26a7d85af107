// Stand-in for the Recruits mod: com.talhanation.recruits.config.RecruitsClientConfig (only what Draroza calls).
package com.talhanation.recruits.config;

import net.minecraftforge.common.ForgeConfigSpec;

public class RecruitsClientConfig {

    /** Whether the command key toggles the command screen (rather than holding it open). */
    public static final ForgeConfigSpec.BooleanValue CommandScreenToggle =
            new ForgeConfigSpec.BooleanValue("CommandScreenToggle", false);
}
