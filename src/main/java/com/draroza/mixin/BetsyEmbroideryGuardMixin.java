package com.draroza.mixin;

import com.draroza.claims.ArtGuard;

import java.util.concurrent.Executor;

import net.minecraft.network.PacketListener;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import rbasamoyai.betsyross.network.ServerboundSyncEmbroideryTableDataPacket;

/**
 * Betsy Ross: the embroidery table's sync packet
 * ({@code ServerboundSyncEmbroideryTableDataPacket}) is refused when the chosen
 * design is a realm's flag, or when {@link ArtGuard} refuses the embroidery
 * for the sender's slot. The sender is told why and the slot is resynced.
 */
@Pseudo
@Mixin(targets = "rbasamoyai.betsyross.network.ServerboundSyncEmbroideryTableDataPacket",
        remap = false)
public abstract class BetsyEmbroideryGuardMixin {

    @Inject(method = "handle", at = @At("HEAD"), cancellable = true, remap = false)
    private void draroza$atTheTable(Executor exec, PacketListener listener,
                                     ServerPlayer sender, CallbackInfo ci) {
        // Without a sender there is no one to check, so the packet is handled as usual.
        if (sender == null) return;
        ServerboundSyncEmbroideryTableDataPacket self = (ServerboundSyncEmbroideryTableDataPacket) (Object) this;
        String why = ArtGuard.realmFlagRefusal(self.loc());
        // The realm-flag check runs first; the slot check runs only when it passes. The first
        // reason found is the one shown.
        if (why == null) why = ArtGuard.embroideryRefusal(sender, self.slot());
        // A null reason means the change is allowed and the original handler runs.
        if (why == null) return;
        ArtGuard.tell(sender, why);
        ArtGuard.resyncSlot(sender, self.slot()); // undo the client-side preview
        // Cancelling comes after the message and resync, so handle() never applies the design.
        ci.cancel();
    }
}
