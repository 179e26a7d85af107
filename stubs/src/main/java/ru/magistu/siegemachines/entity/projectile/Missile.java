// Stand-in for the Siege Machines mod: ru.magistu.siegemachines.entity.projectile.Missile (only what Draroza calls).
package ru.magistu.siegemachines.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A machine's projectile: it falls by the gravity its builder gives it (0.05 blocks a tick when spawned alone). */
public class Missile extends AbstractArrow {

    float gravity = 0.05F;

    public Missile(EntityType<? extends Missile> type, Level level) {
        super(type, level);
    }

    /** tick: it flies as a projectile does; declared here, as the mod has it, so the mixins into Missile's tick land. */
    @Override
    public void m_8119_() {
        super.m_8119_();
    }

    @Override
    protected float getGravity() {
        return gravity;
    }

    /** A hit ends its flight: it bursts at the block struck, or where it met the man struck (a missile explosion of power 3), and is gone. */
    @Override
    public void m_6532_(HitResult hit) {
        Vec3 at = hit.m_6662_() == HitResult.Type.ENTITY ? m_20182_() : hit.m_82450_();
        MissileExplosion blast = new MissileExplosion(m_9236_(), this, at.f_82479_, at.f_82480_, at.f_82481_, 3.0F);
        blast.m_46061_();
        blast.m_46075_(true);
        m_146870_();
    }
}
