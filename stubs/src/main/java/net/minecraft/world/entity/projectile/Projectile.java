// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.projectile.Projectile (only what Draroza calls).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;

/**
 * A projectile: it remembers who shot it and can be launched along a direction. Each tick it flies
 * its motion, falling by gravity; the first living thing (not its shooter) or block in its path is hit
 * (ProjectileImpactEvent, then its own hit; a canceled impact flies on).
 */
public abstract class Projectile extends Entity implements TraceableEntity {
    private Entity owner;
    private boolean inGround;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void m_5602_(Entity owner) {
        this.owner = owner;
    }

    @Override
    public Entity m_19749_() {
        return owner;
    }

    /** Launches along (x, y, z) at {@code velocity}, spread at random (evenly, up to 0.0075 per unit of {@code inaccuracy}); faces that way. */
    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 dir = new Vec3(x, y, z).m_82541_();
        double spread = 0.0075 * inaccuracy;
        Vec3 motion = new Vec3(dir.f_82479_ + (m_217043_().m_188500_() * 2.0 - 1.0) * spread,
            dir.f_82480_ + (m_217043_().m_188500_() * 2.0 - 1.0) * spread,
            dir.f_82481_ + (m_217043_().m_188500_() * 2.0 - 1.0) * spread).m_82490_(velocity);
        m_20256_(motion);
        double flat = Math.sqrt(motion.f_82479_ * motion.f_82479_ + motion.f_82481_ * motion.f_82481_);
        m_146922_((float) Math.toDegrees(Math.atan2(motion.f_82479_, motion.f_82481_)));
        m_146926_((float) Math.toDegrees(Math.atan2(motion.f_82480_, flat)));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (inGround || m_213877_()) return;
        Vec3 from = m_20182_();
        Vec3 to = from.m_82549_(m_20184_());
        BlockHitResult block = m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 end = block.m_6662_() == HitResult.Type.MISS ? to : block.m_82450_();
        Entity struck = livingOnPath(from, end);
        HitResult hit = struck == null ? block : new EntityHitResult(struck);
        if (hit.m_6662_() != HitResult.Type.MISS && !MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(this, hit))) {
            // Where it met the man it struck, or the block.
            Vec3 at = struck == null ? hit.m_82450_() : grown(struck).m_82371_(from, end).orElse(from);
            m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            m_6532_(hit);
            return;
        }
        m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
        m_20256_(m_20184_().m_82520_(0.0, -getGravity(), 0.0));
    }

    /** How much faster it falls each tick, blocks a tick (an arrow's 0.05; a kind may fall otherwise). */
    protected float getGravity() {
        return 0.05F;
    }

    /**
     * The nearest living thing on the way from {@code from} to {@code to} (its box grown by 0.3), but the shooter and
     * those riding with him (the same root vehicle), and one whose grown box holds {@code from}; null for none.
     */
    private Entity livingOnPath(Vec3 from, Vec3 to) {
        Entity shooter = owner == null ? null : root(owner);
        Entity nearest = null;
        double best = Double.MAX_VALUE;
        for (Entity e : m_9236_().m_6249_(this, new AABB(from, to).m_82400_(1.0),
                e -> e instanceof LivingEntity l && l.m_6084_() && root(e) != shooter && !grown(e).m_82390_(from))) {
            Vec3 at = grown(e).m_82371_(from, to).orElse(null);
            if (at != null && from.m_82557_(at) < best) {
                nearest = e;
                best = from.m_82557_(at);
            }
        }
        return nearest;
    }

    private static AABB grown(Entity e) {
        return e.m_20191_().m_82400_(0.3);
    }

    private static Entity root(Entity e) {
        while (e.m_20202_() != null) e = e.m_20202_();
        return e;
    }

    /** onHitEntity: what striking a living thing does; nothing by default (an arrow hurts it). */
    protected void m_5790_(EntityHitResult hit) {
    }

    /** onHit: an entity struck takes the hit ({@link #m_5790_}); it stops where it is (where it struck). */
    public void m_6532_(HitResult hit) {
        if (hit instanceof EntityHitResult struck) m_5790_(struck);
        m_20256_(Vec3.f_82478_);
        inGround = true;
    }
}
