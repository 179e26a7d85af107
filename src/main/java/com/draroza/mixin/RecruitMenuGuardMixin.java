package com.draroza.mixin;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.inventory.RecruitInventoryMenu;

import de.maxhenkel.recruits.corelib.inventory.ContainerBase;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A recruit's inventory menu stays valid only for its owner close by, or for operators.
 * A missing, dead or removed recruit closes it for everyone.
 */
@Mixin(value = ContainerBase.class, remap = false)
public abstract class RecruitMenuGuardMixin {

    @Inject(method = "m_6875_", at = @At("HEAD"), cancellable = true, remap = false)
    private void draroza$onlyHisLord(Player player, CallbackInfoReturnable<Boolean> cir) {
        if (!((Object) this instanceof RecruitInventoryMenu menu)) {
            return;
        }
        AbstractRecruitEntity recruit = menu.getRecruit();
        // This check comes before the operator test, so even operators lose a menu whose recruit
        // is missing, dead or removed.
        if (recruit == null || !recruit.m_6084_() || recruit.m_213877_()) {
            cir.setReturnValue(false);
            return;
        }
        // Operators keep the menu's own answer.
        if (player.m_20310_(2)) {
            return;
        }
        // A recruit with no owner UUID fails the equals check, so only operators keep that menu.
        if (!player.m_20148_().equals(recruit.getOwnerUUID())
                || recruit.m_20280_(player) > 256.0) {
            // Passing both checks leaves the menu's own answer in place.
            cir.setReturnValue(false);
        }
    }
}
