// Stand-in for the Siege Machines mod: ru.magistu.siegemachines.entity.projectile.Cannonball (only what Draroza calls).
package ru.magistu.siegemachines.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Cannonball extends Missile {

    public Cannonball(EntityType<? extends Cannonball> type, Level level) {
        super(type, level);
    }
}
