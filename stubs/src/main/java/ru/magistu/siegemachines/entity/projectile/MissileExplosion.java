// Stand-in for the Siege Machines mod: ru.magistu.siegemachines.entity.projectile.MissileExplosion (only what Draroza calls).
package ru.magistu.siegemachines.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

/** The explosion a machine's projectile makes. */
public class MissileExplosion extends Explosion {

    public MissileExplosion(Level level, Entity source, double x, double y, double z, float power) {
        super(level, source, x, y, z, power);
    }
}
