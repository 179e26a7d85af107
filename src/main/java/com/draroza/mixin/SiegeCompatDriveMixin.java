package com.draroza.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Replaces SMC's machine steering helpers: updateStuck is skipped entirely, and tryStepUp only climbs a single block directly ahead that has clear space above it. */
@Pseudo
@Mixin(targets = {
        "com.siegemachinecompat.ai.RecruitOperateAnyUseableMachineGoal",
        "com.siegemachinecompat.ai.RecruitOperateAnyRangedMachineGoal"}, remap = false)
public abstract class SiegeCompatDriveMixin {

    // Always cancelled, so the goal's unstick handling never runs. With require = 0, a goal
    // without updateStuck still loads.
    @Inject(method = "updateStuck", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void draroza$noJump(Entity useable, double distSqr, Vec3 target, CallbackInfo ci) {
        ci.cancel();
    }

    // Step up only onto a solid block directly ahead, and only when the
    // three blocks above it and the space one block up are free.
    @Inject(method = "tryStepUp", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void draroza$carefulStep(Entity entity, Vec3 forward, CallbackInfo ci) {
        // Cancelled first, so the original step-up never runs, whichever return below is taken.
        ci.cancel();
        // When f_19862_ is false the machine is left where it is.
        if (!entity.f_19862_) return;
        Level level = entity.m_9236_();
        // A machine 2.0 wide probes 1.4 blocks ahead of its centre.
        double reach = entity.m_20205_() / 2.0 + 0.4; //Just past the nose.
        // A feet height of 64.995 becomes 65.005 and floors to 65, so standing a hair under a
        // block top counts as standing on it.
        int y = (int)Math.floor(entity.m_20186_() + 0.01); //Up from the deck, never down off it.
        BlockPos ahead = BlockPos.m_274561_(
                entity.m_20185_() + forward.f_82479_ * reach, y,
                entity.m_20189_() + forward.f_82481_ * reach);
        if (level.m_8055_(ahead).m_60812_(level, ahead).m_83281_()) return; //Nothing solid ahead: nothing to climb.
        for (int k = 1; k <= 3; k++) { //Three clear blocks above the step.
            BlockPos up = ahead.m_6630_(k);
            if (!level.m_8055_(up).m_60812_(level, up).m_83281_()) return; //Too tall to climb.
        }
        // The entity's box raised by one block must pass this check before the entity is moved.
        if (!level.m_45756_(entity, entity.m_20191_().m_82386_(0, 1, 0))) return;
        // Lifted to exactly one block above the probed level, with x and z unchanged.
        entity.m_6034_(entity.m_20185_(), y + 1.0, entity.m_20189_());
        // The move is forward scaled by 0.3; a unit-length forward gives 0.3 blocks.
        entity.m_6478_(MoverType.SELF, new Vec3(forward.f_82479_ * 0.3, 0, forward.f_82481_ * 0.3));
    }
}
