/*
 * Cancels RecruitsPlayerUnitManager.removeRecruits and addRecruits at their start whenever the
 * player UUID is null, so the count stays as it was. The count argument is not checked, and any
 * non-null UUID goes through.
 */
package com.draroza.mixin;

import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Ignores changes to a player's recruit count when there is no player UUID.
 */
@Pseudo
@Mixin(targets = "com.talhanation.recruits.world.RecruitsPlayerUnitManager", remap = false)
public abstract class RecruitUnitCountGuardMixin {

    @Inject(method = "removeRecruits", at = @At("HEAD"), cancellable = true, remap = false)
    private void draroza$noLordToRemoveFrom(UUID playerUUID, int count, CallbackInfo ci) {
        // Only null is caught here; a zero or negative count still reaches the mod's method.
        if (playerUUID == null) {
            ci.cancel();
        }
    }

    @Inject(method = "addRecruits", at = @At("HEAD"), cancellable = true, remap = false)
    private void draroza$noLordToAddTo(UUID playerUUID, int count, CallbackInfo ci) {
        if (playerUUID == null) {
            ci.cancel();
        }
    }
}
