// Stand-in for TerraFirmaCraft: net.dries007.tfc.util.PowderKegExplosion (only what Draroza calls).
package net.dries007.tfc.util;

public class PowderKegExplosion extends net.minecraft.world.level.Explosion {
}
