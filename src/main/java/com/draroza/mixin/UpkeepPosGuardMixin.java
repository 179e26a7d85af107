/*
 * Vets the recruits' upkeep position message before the server acts on it. UpkeepStores.refusal
 * judges the shadowed pos for the sender, and any non-null reason is told to the player and
 * cancels executeServerSide.
 */
package com.draroza.mixin;

import com.draroza.recruits.UpkeepStores;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Refuses an upkeep position the sending player may not use, telling the
 * player why.
 */
@Pseudo
@Mixin(targets = "com.talhanation.recruits.network.MessageUpkeepPos", remap = false)
public abstract class UpkeepPosGuardMixin {

    @Shadow(remap = false) private BlockPos pos;

    @Inject(method = "executeServerSide", at = @At("HEAD"), cancellable = true, remap = false)
    private void draroza$ownStoreOnly(NetworkEvent.Context ctx, CallbackInfo ci)
    {
        ServerPlayer player = ctx.getSender();
        // With no sender or no position there is nothing to judge, so the original handler runs as
        // sent.
        if (player == null || pos == null) return;
        String why = UpkeepStores.refusal(player, pos);
        // A null reason means the position is allowed.
        if (why == null) return;
        UpkeepStores.tell(player, why);
        ci.cancel();
    }
}
