// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.Explosion (only what Draroza calls).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;

/** An explosion: its centre, the entity that caused it (may be null), and the blocks it takes. */
public class Explosion {
    private final Level level;
    private final Entity source;
    private final Vec3 position;
    private final float radius;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius) {
        this.level = level;
        this.source = source;
        this.position = new Vec3(x, y, z);
        this.radius = radius;
    }

    public Vec3 getPosition() {
        return position;
    }

    public Entity getExploder() {
        return source;
    }

    /** The living entity behind the explosion: the exploder itself when it is living, else null. */
    public LivingEntity m_253049_() {
        return source instanceof LivingEntity living ? living : null;
    }

    /**
     * explode: the solid blocks within the radius, then Forge's Detonate with them; then each living entity
     * but the exploder within twice the radius is hurt, the more the nearer (by an explosion of its shooter's
     * or exploder's, or by none).
     */
    public void m_46061_() {
        BlockPos at = BlockPos.m_274446_(position);
        int r = (int) Math.ceil(radius);
        for (int x = -r; x <= r; x++) {
            for (int y = -r; y <= r; y++) {
                for (int z = -r; z <= r; z++) {
                    BlockPos p = at.m_7918_(x, y, z);
                    if (x * x + y * y + z * z <= radius * radius && !level.m_8055_(p).m_60795_()) toBlow.add(p);
                }
            }
        }
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, toBlow));
        double diameter = radius * 2.0;
        Entity by = source instanceof Projectile shot ? shot.m_19749_() : m_253049_();
        DamageSource blast = DamageSource.named(by != null && source != null ? "explosion.player" : "explosion", source, by);
        AABB reach = new AABB(position.f_82479_ - diameter, position.f_82480_ - diameter, position.f_82481_ - diameter,
                position.f_82479_ + diameter, position.f_82480_ + diameter, position.f_82481_ + diameter);
        for (Entity e : level.m_45933_(source, reach)) {
            double impact = 1.0 - Math.sqrt(e.m_20238_(position)) / diameter;
            if (e instanceof LivingEntity living && impact > 0.0) {
                living.m_6469_(blast, (float) ((int) ((impact * impact + impact) / 2.0 * 7.0 * diameter + 1.0)));
            }
        }
    }

    /** finalizeExplosion: the blocks still in the list are removed. */
    public void m_46075_(boolean spawnParticles) {
        for (BlockPos p : toBlow) level.m_7471_(p, false);
    }

    /** getToBlow: the blocks the explosion takes. */
    public List<BlockPos> m_46081_() {
        return toBlow;
    }
}
