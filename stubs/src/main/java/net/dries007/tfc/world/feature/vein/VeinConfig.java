// Stand-in for TerraFirmaCraft: net.dries007.tfc.world.feature.vein.VeinConfig (only what Draroza calls).
package net.dries007.tfc.world.feature.vein;

/** A vein's settings: one chunk in {@code rarity} holds one. */
public record VeinConfig(int rarity) {
}
