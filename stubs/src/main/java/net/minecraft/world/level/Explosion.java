// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.Explosion (only what Draroza calls).
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** An explosion: its centre and the entity that caused it (may be null). */
public class Explosion {
    private final Entity source;
    private final Vec3 position;

    public Explosion(Level level, Entity source, double x, double y, double z, float radius) {
        this.source = source;
        this.position = new Vec3(x, y, z);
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
}
