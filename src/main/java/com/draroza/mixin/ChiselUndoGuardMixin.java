package com.draroza.mixin;

import com.draroza.claims.ChiselGuard;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Chisels &amp; Bits: an undo or redo changes blocks without a place/break
 * event. {@code canUndo}/{@code canRedo} get the player, and the change knows
 * its block: when {@code ChiselGuard.mayChange} refuses, both answer false.
 */
@Pseudo
@Mixin(targets = "mod.chiselsandbits.change.changes.BitChange", remap = false)
public abstract class ChiselUndoGuardMixin {

    @Shadow(remap = false)
    private BlockPos blockPos;

    @Shadow(remap = false)
    private void load() {}

    @Inject(method = {"canUndo", "canRedo"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void draroza$claim(Player player, CallbackInfoReturnable<Boolean> cir) {
        // load() runs before blockPos is read, since the claim check needs that field.
        load();
        if (!ChiselGuard.mayChange(player, this.blockPos)) {
            // Only a refusal is forced; otherwise the original canUndo/canRedo decides.
            cir.setReturnValue(false);
        }
    }
}
