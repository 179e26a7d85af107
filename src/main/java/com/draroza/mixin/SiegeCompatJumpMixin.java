/*
 * Takes over the ram jump packet: SMC's handler is cancelled at its head, and when a sending
 * player is known, SiegeCrews.lift runs for them through enqueueWork.
 */
package com.draroza.mixin;

import com.siegemachinecompat.network.RamJumpPacket;
import com.draroza.recruits.SiegeCrews;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces SMC's ram jump packet handling with SiegeCrews.lift for the
 * sending player.
 */
@Pseudo
@Mixin(targets = "com.siegemachinecompat.network.RamJumpPacket", remap = false)
public abstract class SiegeCompatJumpMixin {

    @Inject(method = "handle", at = @At("HEAD"), cancellable = true, remap = false)
    private static void draroza$groundedAndPaced(RamJumpPacket msg,
            Supplier<NetworkEvent.Context> ctx, CallbackInfo ci) {
        NetworkEvent.Context context = ctx.get();
        ServerPlayer player = context.getSender();
        // enqueueWork defers the lift to the server thread rather than running it on the network
        // thread.
        if (player != null) context.enqueueWork(() -> SiegeCrews.lift(player));
        // Marked handled even with no sender, because the original handler is cancelled and never
        // marks it.
        context.setPacketHandled(true);
        ci.cancel();
    }
}
