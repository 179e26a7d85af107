package com.draroza.mixin;

import com.talhanation.recruits.entities.BowmanEntity;
import com.talhanation.recruits.entities.ai.RecruitStrategicFire;
import com.draroza.recruits.EngineAim;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Recruits: a bowman crewing an engine does not start the strategic-fire goal.
 *
 * <p>{@code remap = false} throughout: the class is the recruit mod's own.
 */
@Mixin(value = RecruitStrategicFire.class, remap = false)
public abstract class EngineCrewBowMixin {

    @Shadow(remap = false)
    private BowmanEntity bowman;

    /** Gates {@code canUse} while {@link EngineAim} reports the bowman on an engine. */
    @Inject(method = {"m_8036_", "canUse"}, at = @At("HEAD"), cancellable = true,
            remap = false)
    private void draroza$notFromTheGun(CallbackInfoReturnable<Boolean> cir) {
        // Only an engine crew is forced to false; for any other bowman the original canUse
        // decides.
        if (EngineAim.onEngine(this.bowman)) cir.setReturnValue(false);
    }
}
