// Stand-in for the Siege Machines mod: ru.magistu.siegemachines.entity.projectile.Missile (only what Draroza calls).
package ru.magistu.siegemachines.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/** A machine's projectile. */
public class Missile extends AbstractArrow {

    public Missile(EntityType<? extends Missile> type, Level level) {
        super(type, level);
    }

    /** Hitting a block ends its flight: it is gone. */
    public void m_6532_(BlockHitResult hit) {
        m_146870_();
    }
}
