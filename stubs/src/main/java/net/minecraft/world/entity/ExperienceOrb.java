// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ExperienceOrb (only what Draroza calls).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** An experience orb. */
public class ExperienceOrb extends Entity {
    public ExperienceOrb(Level level, double x, double y, double z, int value) {
        super(EntityType.f_20570_, level);
        this.bbWidth = 0.5F;
        this.bbHeight = 0.5F;
        m_6034_(x, y, z);
    }
}
