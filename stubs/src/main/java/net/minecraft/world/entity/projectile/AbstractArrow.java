// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.projectile.AbstractArrow (only what Draroza calls).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** An arrow: base damage, who may pick it up, whether a crossbow shot it; it hurts the living thing it strikes. */
public abstract class AbstractArrow extends Projectile {
    private double baseDamage = 2.0;
    private boolean shotFromCrossbow;
    /** pickup. */
    public Pickup f_36705_ = Pickup.DISALLOWED;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    /** An arrow leaving {@code shooter}'s eyes, owned by it; a player's arrow may be picked up. */
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity shooter, Level level) {
        this(type, level);
        m_6034_(shooter.m_20185_(), shooter.m_20188_() - 0.1, shooter.m_20189_());
        m_5602_(shooter);
        if (shooter instanceof net.minecraft.world.entity.player.Player) f_36705_ = Pickup.ALLOWED;
    }

    public double m_36789_() {
        return baseDamage;
    }

    public void m_36781_(double damage) {
        this.baseDamage = damage;
    }

    public boolean m_36795_() {
        return shotFromCrossbow;
    }

    /** setShotFromCrossbow */
    public void m_36793_(boolean shot) {
        this.shotFromCrossbow = shot;
    }

    /**
     * onHitEntity: hurts it for its speed (blocks a tick) times its base damage, rounded up, the arrow the direct
     * source and its shooter the cause (the arrow itself when none shot it).
     */
    @Override
    protected void m_5790_(net.minecraft.world.phys.EntityHitResult hit) {
        net.minecraft.world.entity.Entity shooter = m_19749_();
        float damage = (float) Math.ceil(Math.sqrt(m_20184_().m_82556_()) * baseDamage);
        if (hit.m_82443_() instanceof LivingEntity living) {
            living.m_6469_(net.minecraft.world.damagesource.DamageSource.named("arrow", this, shooter == null ? this : shooter), damage);
        }
    }

    public enum Pickup {
        DISALLOWED,
        ALLOWED,
        CREATIVE_ONLY
    }
}
