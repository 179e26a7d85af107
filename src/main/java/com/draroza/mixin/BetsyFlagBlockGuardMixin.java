package com.draroza.mixin;

import com.draroza.claims.ArtGuard;

import java.util.concurrent.Executor;

import net.minecraft.core.BlockPos;
import net.minecraft.network.PacketListener;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import rbasamoyai.betsyross.network.ServerboundModifyFlagBlockPacket;

/**
 * Betsy Ross: {@code ServerboundModifyFlagBlockPacket} is refused when the
 * flag is a realm's flag, or when {@link ArtGuard} refuses the edit at that
 * block for the sender. The sender is told why and the block is resynced.
 */
@Pseudo
@Mixin(targets = "rbasamoyai.betsyross.network.ServerboundModifyFlagBlockPacket",
        remap = false)
public abstract class BetsyFlagBlockGuardMixin {

    @Inject(method = "handle", at = @At("HEAD"), cancellable = true, remap = false)
    private void draroza$reachAndClaim(Executor exec, PacketListener listener,
                                        ServerPlayer sender, CallbackInfo ci) {
        // Without a sender the packet goes through untouched.
        if (sender == null) return;
        ServerboundModifyFlagBlockPacket self = (ServerboundModifyFlagBlockPacket) (Object) this;
        BlockPos pos = self.pos();
        String why = ArtGuard.realmFlagRefusal(self.flagId());
        // The realm-flag check wins over the position check; the latter runs only when the first
        // passes.
        if (why == null) why = ArtGuard.flagRefusal(sender, pos);
        if (why == null) return;
        ArtGuard.tell(sender, why);
        // The block is resynced before cancelling, so the sender's view matches the unchanged
        // block.
        ArtGuard.resyncBlock(sender, pos);
        ci.cancel();
    }
}
