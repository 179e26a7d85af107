/*
 * Takes over the fire packet from Siege Machines Compat. handle is cancelled at its head, so SMC's
 * own handling never runs, and the firing is queued onto the server thread for the sending player.
 */
package com.draroza.mixin;

import com.siegemachinecompat.network.FireSiegePacket;
import com.draroza.recruits.SiegeCrews;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces SMC's fire packet handling: firing goes through SiegeCrews for the
 * sending player, and any message it returns is shown on the action bar.
 */
@Pseudo
@Mixin(targets = "com.siegemachinecompat.network.FireSiegePacket", remap = false)
public abstract class SiegeCompatFireMixin {

    @Inject(method = "handle", at = @At("HEAD"), cancellable = true, remap = false)
    private static void draroza$ownCrewsOnly(FireSiegePacket msg,
            Supplier<NetworkEvent.Context> ctx, CallbackInfo ci) {
        NetworkEvent.Context context = ctx.get();
        ServerPlayer player = context.getSender();
        // With no sending player nothing is queued, but the packet is still marked handled below.
        if (player != null)
            context.enqueueWork(() -> {
                String said = SiegeCrews.fire(player);
                // The true flag puts the text on the action bar rather than in chat; a null reply
                // shows nothing.
                if (said != null) player.m_5661_(Component.m_237113_(said), true);
            });
        context.setPacketHandled(true);
        ci.cancel();
    }
}
