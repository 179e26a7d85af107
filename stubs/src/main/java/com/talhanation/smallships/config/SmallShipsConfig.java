// Stand-in for the Small Ships mod: com.talhanation.smallships.config.SmallShipsConfig (only what Draroza calls).
package com.talhanation.smallships.config;

public class SmallShipsConfig {
}
