// Stand-in for the Small Ships mod: com.talhanation.smallships.config.SmallShipsConfig (only what Draroza calls).
package com.talhanation.smallships.config;

import net.minecraftforge.common.ForgeConfigSpec;

public class SmallShipsConfig {

    /** The server config. */
    public static class Server {
        /** Whether a broken ship drops its item. */
        public static final ForgeConfigSpec.BooleanValue shipGeneralDoItemDrop =
                new ForgeConfigSpec.BooleanValue("shipGeneralDoItemDrop", true);
    }
}
