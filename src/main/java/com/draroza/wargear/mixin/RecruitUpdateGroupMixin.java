package com.draroza.wargear.mixin;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A recruit marked as owned but without an owner UUID is released (group cleared,
 *  no longer owned) instead of running updateGroup. */
@Mixin(AbstractRecruitEntity.class)
public abstract class RecruitUpdateGroupMixin {

    @Inject(method = "updateGroup", at = @At("HEAD"), cancellable = true, remap = false)
    private void draroza$guardOwnerlessGroup(CallbackInfo ci) {
        AbstractRecruitEntity self = (AbstractRecruitEntity) (Object) this;
        // Only orphaned recruits (owned flag set, no owner) are affected.
        if (!self.isOwned() || self.getOwnerUUID() != null) return;
        // Each setter is guarded separately, so one failing still lets the other run. updateGroup
        // is skipped either way.
        try { self.setGroupUUID(null); } catch (Throwable ignored) { }
        try { self.setIsOwned(false); } catch (Throwable ignored) { }
        ci.cancel();
    }
}
