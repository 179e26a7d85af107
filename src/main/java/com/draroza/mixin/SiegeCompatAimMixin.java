/*
 * Hooks the Siege Machines Compat ranged-machine goal so recruit crews aim and prepare engines
 * through this mod's helpers. At the head of every goal tick the shared shootable is reported to
 * EngineProbe and then handed, with the bowman, to GunDrill. getTargetPos is cancelled at its head
 * and answers with EngineAim's target, so the goal's own targeting never runs.
 */
package com.draroza.mixin;

import com.talhanation.recruits.entities.BowmanEntity;
import com.draroza.recruits.EngineAim;
import com.draroza.recruits.EngineProbe;
import com.draroza.recruits.GunDrill;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import ru.magistu.siegemachines.api.enitity.Shootable;

/**
 * Siege Machines Compat's ranged-machine goal: the engine's target comes from
 * EngineAim, and each goal tick reports the crew to EngineProbe and lets
 * GunDrill prepare the gun.
 */
@Pseudo
@Mixin(targets = "com.siegemachinecompat.ai.RecruitOperateAnyRangedMachineGoal", remap = false)
public abstract class SiegeCompatAimMixin {

    @Shadow(remap = false) @Final private BowmanEntity bowman;
    @Shadow(remap = false) private Shootable shootable;

    /**
     * Both the SRG and the mapped tick names are listed so the hook finds the method under either
     * name.
     */
    @Inject(method = {"m_8037_", "tick"}, at = @At("HEAD"), remap = false)
    private void draroza$runTheGunUp(CallbackInfo ci)
    {
        EngineProbe.crewTicked(shootable);
        GunDrill.runUp(bowman, shootable);
    }

    @Inject(method = "getTargetPos", at = @At("HEAD"), cancellable = true, remap = false)
    private void draroza$onlyWhatItCanHit(CallbackInfoReturnable<Vec3> cir) {
        cir.setReturnValue(EngineAim.targetFor(bowman, shootable));
    }
}
