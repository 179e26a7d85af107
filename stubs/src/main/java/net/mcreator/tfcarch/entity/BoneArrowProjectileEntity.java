// Stand-in for the TFC Archery mod: net.mcreator.tfcarch.entity.BoneArrowProjectileEntity (only what Draroza calls).
package net.mcreator.tfcarch.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;

/** TFC Archery's bone arrow in flight, entity type tfc_arch:bone_arrow: an arrow, as the game's flies. */
public class BoneArrowProjectileEntity extends AbstractArrow {
    public static final EntityType<BoneArrowProjectileEntity> TYPE = Registry.register(BuiltInRegistries.f_256780_,
            new ResourceLocation("tfc_arch", "bone_arrow"), new EntityType<>(BoneArrowProjectileEntity::new));

    public BoneArrowProjectileEntity(EntityType<? extends BoneArrowProjectileEntity> type, Level level) {
        super(type, level);
    }

    /** Looses a bone arrow from {@code shooter}'s bow, as the stone arrow flies. */
    public static BoneArrowProjectileEntity shoot(Level level, LivingEntity shooter, RandomSource random) {
        return StoneArrowProjectileEntity.loose(new BoneArrowProjectileEntity(TYPE, shooter, level), level, shooter, random);
    }

    private BoneArrowProjectileEntity(EntityType<? extends BoneArrowProjectileEntity> type, LivingEntity shooter, Level level) {
        super(type, shooter, level);
    }
}
