/*
 * Filters the recruit-picking lambda in MessageAssignNearbyRecruitsInGroup after it has answered,
 * turning a true into false when a non-operator sender does not own that recruit.
 */
package com.draroza.mixin;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * {@code MessageAssignNearbyRecruitsInGroup} picks recruits near the sender; this leaves
 * out those the sender does not own, unless the sender is an operator.
 */
@Pseudo
@Mixin(targets = "com.talhanation.recruits.network.MessageAssignNearbyRecruitsInGroup",
       remap = false)
public abstract class RecruitNearbyGroupMixin {

    @Inject(method = "lambda$executeServerSide$0", at = @At("RETURN"), cancellable = true,
            remap = false)
    private static void draroza$ownMenOnly(ServerPlayer sender, AbstractRecruitEntity man,
                                            CallbackInfoReturnable<Boolean> cir) {
        // Only a true answer can change. A false answer, a null sender, or a sender passing
        // m_20310_(2) keeps the original result.
        if (!cir.getReturnValueZ() || sender == null || sender.m_20310_(2)) {
            return;
        }
        // A recruit with no owner UUID fails this equals check and is left out.
        if (!sender.m_20148_().equals(man.getOwnerUUID())) {
            cir.setReturnValue(false);
        }
    }
}
