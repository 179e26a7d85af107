package com.draroza.mixin;

import com.draroza.claims.ArtGuard;

import immersive_paintings.cobalt.network.NetworkHandler;
import immersive_paintings.entity.ImmersivePaintingEntity;
import immersive_paintings.network.PaintingDataMessage;
import immersive_paintings.network.s2c.PaintingModifyMessage;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A painting edit arrives as {@code c2s/PaintingModifyRequest}. Edits that {@link ArtGuard}
 * refuses are dropped, the sender is told why and gets the painting's current state back.
 */
@Pseudo
@Mixin(targets = "immersive_paintings.network.c2s.PaintingModifyRequest", remap = false)
public abstract class PaintingModifyGuardMixin {

    @Inject(method = "receive", at = @At("HEAD"), cancellable = true, remap = false)
    private void draroza$reachAndClaim(Player player, CallbackInfo ci) {
        // A player that is not a ServerPlayer is dropped outright, without any check.
        if (!(player instanceof ServerPlayer sender)) {
            ci.cancel();
            return;
        }
        Entity resolved = sender.m_9236_().m_6815_(
                ((PaintingDataMessage) (Object) this).getEntityId());
        // An id that resolves to no painting is passed on unchanged to the original handler.
        if (!(resolved instanceof ImmersivePaintingEntity painting)) {
            return;
        }

        // The realm flag is checked first, then the sender's right to this painting.
        String why = ArtGuard.realmFlagRefusal(((PaintingDataMessage) (Object) this).getMotive());
        if (why == null) {
            why = ArtGuard.paintingRefusal(sender, painting);
        }
        if (why == null) {
            return;
        }

        // The sender is told first, then sent the server's copy, so their view matches the
        // painting again.
        ArtGuard.tell(sender, why);
        NetworkHandler.sendToPlayer(new PaintingModifyMessage(painting), sender);
        // Cancelling at HEAD means a refused edit never reaches the original receive.
        ci.cancel();
    }
}
