/*
 * Holds off TFC Thermal Deposits' player tick handler on the server until Chunks reports the
 * player's block position as ready, by cancelling onPlayerTick at its head.
 */
package com.draroza.mixin;

import com.draroza.core.Chunks;
import com.draroza.core.PerfFix;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips TFC Thermal Deposits' server-side player tick until the chunk the
 * player stands in is ready.
 */
@Pseudo
@Mixin(targets = "tfcthermaldeposits.TDForgeEventHandler", remap = false)
public abstract class VolcanoTickChunkGuardMixin {

    @Inject(method = "onPlayerTick", at = @At(value = "HEAD"), cancellable = true, remap = false)
    private static void draroza$waitForGround(TickEvent.PlayerTickEvent event, CallbackInfo ci) {
        Player player = event.player;
        // Client-side ticks, and events with no player, go straight to the original handler
        // without the PerfFix call.
        if (player == null || player.m_9236_().f_46443_) return;
        PerfFix.VOLCANO_CHUNKS.live("tremor checks wait until the player's chunk has loaded");
        // The tick is skipped, not queued; a later tick runs normally once the chunk is ready.
        if (!Chunks.ready(player.m_9236_(), player.m_20183_())) ci.cancel();
    }
}
