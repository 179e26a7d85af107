package com.draroza.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import ru.magistu.siegemachines.entity.projectile.Missile;

/**
 * A Siege Machines missile about to enter leaves hits them instead of flying on.
 */
@Pseudo
@Mixin(targets = "ru.magistu.siegemachines.entity.projectile.Missile", remap = false)
public abstract class MissileLeavesMixin {

    @Inject(method = "m_8119_", at = @At("HEAD"), cancellable = true, remap = false)
    private void draroza$burstInTheCanopy(CallbackInfo ci) {
        Projectile self = (Projectile) (Object) this;
        Level level = self.m_9236_();
        // With either flag set, the missile is left to its own logic untouched.
        if (level.f_46443_ || self.m_213877_()) {
            return;
        }
        // Values under 2 also fall through without any clipping.
        if (self.f_19797_ < 2) {
            return;
        }

        // Clip the segment the missile sweeps before the next tick.
        Vec3 from = self.m_20182_();
        Vec3 to = from.m_82549_(self.m_20184_());
        // When both ends of the segment almost coincide there is nothing to clip, so the method
        // returns before building a ClipContext.
        if (to.m_82557_(from) < 1.0E-6) {
            return;
        }

        // Fluids are ignored, so water in the path does not end the clip before the leaves.
        BlockHitResult hit = level.m_45547_(
                new ClipContext(from, to, ClipContext.Block.OUTLINE,
                        ClipContext.Fluid.NONE, self));
        // On a miss the missile carries on through its normal method.
        if (hit.m_6662_() != HitResult.Type.BLOCK) {
            return;
        }
        BlockPos pos = hit.m_82425_();
        // Any other block hit returns without change.
        if (!level.m_8055_(pos).m_204336_(BlockTags.f_13035_)) {
            return;
        }

        // A canceled impact leaves the missile to its own logic, as a miss does.
        if (MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(self, hit))) {
            return;
        }
        // Hand the leaf hit to the missile's own block-hit handling and skip this tick.
        ((Missile) (Object) this).m_6532_(hit);
        // Cancelling only after the hit is handed over means the rest of this tick's method never
        // runs for the missile.
        ci.cancel();
    }
}
