// Stand-in for the Siege Machines mod: ru.magistu.siegemachines.entity.projectile.ProjectileBuilder (only what Draroza calls).
package ru.magistu.siegemachines.entity.projectile;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** What a machine shoots: its projectile's entity type (siegemachines:&lt;entity&gt;, none when null) and the gravity it falls with, blocks per tick squared. */
public class ProjectileBuilder {

    public final String entity;
    public final float gravity;

    public ProjectileBuilder(String entity, float gravity) {
        this.entity = entity;
        this.gravity = gravity;
    }

    /** A new projectile of its type in {@code level}, owned by {@code owner} and falling by this gravity; null when it shoots none. */
    public Missile build(Level level, LivingEntity owner) {
        if (entity == null) return null;
        EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation("siegemachines", entity));
        if (type == null || !(type.m_20615_(level) instanceof Missile missile)) return null;
        missile.m_5602_(owner);
        missile.gravity = gravity;
        return missile;
    }
}
