// Stand-in for TerraFirmaCraft: net.dries007.tfc.world.feature.vein.IVeinConfig (only what Draroza calls).
package net.dries007.tfc.world.feature.vein;

public interface IVeinConfig {
}
