package com.draroza.mixin;

import com.draroza.Draroza;

import immersive_paintings.Config;
import immersive_paintings.network.c2s.UploadPaintingRequest;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Painting uploads arrive in segments that are buffered until all have been sent. This
 * refuses segments from players below the upload permission level or with an out-of-range
 * index, and drops an upload once its buffered bytes pass what the largest allowed image
 * could need, before anything is reassembled.
 */
@Pseudo
@Mixin(targets = "immersive_paintings.network.SegmentedPaintingMessage", remap = false)
public abstract class PaintingUploadGuardMixin {

    /**
     * 1 << 20 is 1,048,576 bytes of slack over the raw size.
     */
    private static final long PNG_SLACK = 1 << 20;
    /**
     * Ids whose current upload was dropped. Later segments are refused until a segment 0 starts a
     * new upload.
     */
    private static final Set<String> draroza$cutOff = new HashSet<>();

    @Shadow(remap = false) @Final private static Map<String, List<byte[]>> buffer;
    @Shadow(remap = false) @Final private byte[] data;
    @Shadow(remap = false) @Final private int segment;
    @Shadow(remap = false) @Final private int totalSegments;

    @Inject(method = "receive", at = @At("HEAD"), cancellable = true, remap = false)
    private void draroza$uploadGate(Player player, CallbackInfo ci) {
        // receive is shared by every segmented message type, and only uploads are gated.
        if (!((Object) this instanceof UploadPaintingRequest)) {
            return;
        }
        if (!(player instanceof ServerPlayer sender)) {
            return;
        }
        Config cfg = Config.getInstance();
        String id = sender.m_20149_();

        // Below the permission level, anything the player already buffered is discarded as well.
        if (!sender.m_20310_(cfg.uploadPermissionLevel)) {
            buffer.remove(id);
            ci.cancel();
            return;
        }
        // An out-of-range index also clears the buffer, so a partial upload cannot be completed
        // later.
        if (segment < 0 || segment >= totalSegments) {
            buffer.remove(id);
            ci.cancel();
            return;
        }
        if (segment == 0) {
            // A new upload starts over.
            buffer.remove(id);
            draroza$cutOff.remove(id);
            UploadPaintingRequest.uploadedImages.remove(id);
        } else if (draroza$cutOff.contains(id)) {
            ci.cancel();
            return;
        }

        // Raw RGBA size of the largest allowed image, plus slack.
        long cap = ((long) cfg.maxUserImageWidth) * cfg.maxUserImageHeight * 4L + PNG_SLACK;
        // The incoming segment is counted together with everything already buffered, before it is
        // added.
        long held = data.length;
        List<byte[]> prior = buffer.get(id);
        if (prior != null) {
            for (byte[] b : prior) {
                held += b.length;
            }
        }
        // The id is marked cut off, so the rest of this upload is refused without recounting.
        if (held > cap) {
            buffer.remove(id);
            draroza$cutOff.add(id);
            UploadPaintingRequest.uploadedImages.remove(id);
            Draroza.LOGGER.warn("[Draroza] dropped {}'s painting upload: {} bytes buffered, cap {}",
                    sender.m_36316_().getName(), held, cap);
            ci.cancel();
        }
    }
}
