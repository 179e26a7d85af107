/*
 * Cancels SMC's tickRam at its head whenever MachineDrive reports the recruit's current vehicle as
 * driven, looked up by that vehicle's UUID, so SMC and MachineDrive never both work the ram in one
 * tick.
 */
package com.draroza.mixin;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.draroza.siege.MachineDrive;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips SMC's own ram ticking while the recruit's vehicle is being driven
 * through MachineDrive.
 */
@Pseudo
@Mixin(targets = "com.siegemachinecompat.ai.RecruitOperateAnyUseableMachineGoal", remap = false)
public abstract class SiegeCompatRamMixin {

    @Shadow(remap = false) @Final private AbstractRecruitEntity recruit;

    @Inject(method = "tickRam", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void draroza$notWhileDriven(CallbackInfo ci) {
        // A missing recruit, or one riding nothing, yields null, and tickRam then runs as usual.
        Entity ram = recruit == null ? null : recruit.m_20202_();
        if (ram != null && MachineDrive.driving(ram.m_20148_())) ci.cancel();
    }
}
