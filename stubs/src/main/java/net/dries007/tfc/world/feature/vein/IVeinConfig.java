// Stand-in for TerraFirmaCraft: net.dries007.tfc.world.feature.vein.IVeinConfig (only what Draroza calls).
package net.dries007.tfc.world.feature.vein;

/** A vein feature's configuration. */
public interface IVeinConfig {

    VeinConfig config();
}
