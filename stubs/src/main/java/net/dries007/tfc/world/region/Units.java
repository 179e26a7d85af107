// Stand-in for TerraFirmaCraft: net.dries007.tfc.world.region.Units (only what Draroza calls).
package net.dries007.tfc.world.region;

public class Units {
}
