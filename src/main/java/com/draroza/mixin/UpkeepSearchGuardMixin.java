/*
 * Filters the recruit upkeep goal's store search in two places. Every getBlockEntity call inside
 * findInvPos is redirected, so a block entity that UpkeepStores refuses for the recruit's owner
 * comes back as null, which the search sees as no store. The position findInvPos returns is then
 * checked again and replaced by null if it is refused.
 */
package com.draroza.mixin;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.draroza.recruits.UpkeepStores;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps the recruit's upkeep search to stores his owner may use: stores
 * UpkeepStores refuses are hidden from the search, and a refused result is
 * dropped.
 */
@Pseudo
@Mixin(targets = "com.talhanation.recruits.entities.ai.RecruitUpkeepPosGoal", remap = false)
public abstract class UpkeepSearchGuardMixin {

    @Shadow(remap = false) public AbstractRecruitEntity recruit;

    /**
     * remap = true on the target lets the Level method be matched under its runtime name, even
     * though the mixin itself is not remapped.
     */
    @Redirect(method = "findInvPos", remap = false, at = @At(value = "INVOKE", remap = true,
            target = "Lnet/minecraft/world/level/Level;getBlockEntity(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/entity/BlockEntity;"))
    private BlockEntity draroza$onlyStoresHeMayUse(Level level, BlockPos pos)
    {
        BlockEntity entity = level.m_7702_(pos);
        if (entity == null || recruit == null) return entity; // null in, null out, nobody to judge for
        // A null reason means the owner may use the store, so the real block entity is passed
        // through.
        return UpkeepStores.storeRefusal(level, recruit.getOwnerUUID(), pos) == null ? entity : null;
    }

    @Inject(method = "findInvPos", at = @At("RETURN"), cancellable = true, remap = false)
    private void draroza$ownStoreOnly(CallbackInfoReturnable<BlockPos> cir)
    {
        BlockPos found = cir.getReturnValue();
        // A null result, which already means nothing was found, or a missing recruit is left as
        // is.
        if (found == null || recruit == null) return;
        // The same owner check as the redirect, run on the final answer.
        if (UpkeepStores.storeRefusal(recruit.m_9236_(), recruit.getOwnerUUID(), found) != null)
            cir.setReturnValue(null);
    }
}
