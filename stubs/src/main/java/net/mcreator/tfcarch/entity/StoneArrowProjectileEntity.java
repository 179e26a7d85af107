// Stand-in for the TFC Archery mod: net.mcreator.tfcarch.entity.StoneArrowProjectileEntity (only what Draroza calls).
package net.mcreator.tfcarch.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** TFC Archery's stone arrow in flight, entity type tfc_arch:stone_arrow: an arrow, as the game's flies. */
public class StoneArrowProjectileEntity extends AbstractArrow {
    public static final EntityType<StoneArrowProjectileEntity> TYPE = Registry.register(BuiltInRegistries.f_256780_,
            new ResourceLocation("tfc_arch", "stone_arrow"), new EntityType<>(StoneArrowProjectileEntity::new));

    public StoneArrowProjectileEntity(EntityType<? extends StoneArrowProjectileEntity> type, Level level) {
        super(type, level);
    }

    private StoneArrowProjectileEntity(EntityType<? extends StoneArrowProjectileEntity> type, LivingEntity shooter, Level level) {
        super(type, shooter, level);
    }

    /** Looses a stone arrow from {@code shooter}'s bow (see {@link #loose}). */
    public static StoneArrowProjectileEntity shoot(Level level, LivingEntity shooter, RandomSource random) {
        return loose(new StoneArrowProjectileEntity(TYPE, shooter, level), level, shooter, random);
    }

    /** The arrow, at the shooter's eyes and his, flies at his target (a mob's) or along his look at 1.6 blocks a tick,
     *  as a bowman's arrow; it joins the level with the bow's sound. */
    static <T extends AbstractArrow> T loose(T arrow, Level level, LivingEntity shooter, RandomSource random) {
        Vec3 to = shooter instanceof Mob mob && mob.m_5448_() != null
                ? mob.m_5448_().m_146892_().m_82546_(arrow.m_20182_()) : shooter.m_20252_(1.0F);
        arrow.m_6686_(to.f_82479_, to.f_82480_, to.f_82481_, 1.6F, 4.0F);
        level.m_7967_(arrow);
        shooter.m_5496_(SoundEvents.f_11687_, 1.0F, 1.0F / (random.m_188501_() * 0.4F + 0.8F));
        return arrow;
    }
}
