package com.draroza.mixin;

import com.draroza.claims.ArtGuard;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import rbasamoyai.betsyross.crafting.EmbroideryTableBlock;

/**
 * Betsy Ross: tells {@link ArtGuard} when a player opens the embroidery table
 * holding a valid embroidery item.
 */
@Pseudo
@Mixin(targets = "rbasamoyai.betsyross.crafting.EmbroideryTableBlock",
        remap = false)
public abstract class BetsyEmbroideryTableMixin {

    /** Remembers the table position and the selected hotbar slot, for the
     *  later sync packet check. */
    @Inject(method = {"m_6227_", "use"}, at = @At("HEAD"), remap = false)
    private void draroza$remember(BlockState state, Level level, BlockPos pos,
                                   Player player, InteractionHand hand,
                                   BlockHitResult hit,
                                   CallbackInfoReturnable<InteractionResult> cir) {
        // Only a server-side main-hand use while holding a valid item is recorded. Both method
        // names are listed so the hook binds whichever one the class has.
        if (hand == InteractionHand.MAIN_HAND
                && player instanceof ServerPlayer p
                && EmbroideryTableBlock.isValidEmbroideryTableItem(p.m_21205_())) {
            // This is not cancellable, so the table always opens as usual. The record only feeds
            // the later check on the sync packet.
            ArtGuard.tableOpened(p, pos, p.m_150109_().f_35977_);
        }
    }
}
