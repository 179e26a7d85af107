// Stand-in for TerraFirmaCraft: net.dries007.tfc.util.PowderKegExplosion (only what Draroza calls).
package net.dries007.tfc.util;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

/** A powder keg going off; it keeps whoever lit it in {@code source}. */
public class PowderKegExplosion extends Explosion {

    private final Entity source;

    public PowderKegExplosion(Level level, Entity source, double x, double y, double z, float power) {
        super(level, source, x, y, z, power);
        this.source = source;
    }
}
