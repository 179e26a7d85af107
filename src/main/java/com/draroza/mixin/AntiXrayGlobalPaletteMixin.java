package com.draroza.mixin;

import com.draroza.core.GlobalPaletteFlags;
import com.draroza.core.PerfFix;

import it.unimi.dsi.fastutil.objects.Object2BooleanOpenHashMap;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.GlobalPalette;
import net.minecraft.world.level.chunk.Palette;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Anti-Xray: flag the global palette once, not on every {@code readPalette} call.
 *
 * <p>When a section's palette is the <i>global</i> palette, the flags depend
 * only on the {@code global} map and the palette size. {@link GlobalPaletteFlags}
 * builds them once, is checked against the map and size on each call, and is
 * copied into the controller's array; anything that does not match is rebuilt.
 *
 * <p>{@code remap = false} throughout: the mixin targets the mod's own class.
 */
@Pseudo
@Mixin(targets = "me.drex.antixray.common.util.controller.ChunkPacketBlockControllerAntiXray", remap = false)
public abstract class AntiXrayGlobalPaletteMixin {

    /** Two cached flag sets, read and written without locks. */
    @Unique
    private volatile GlobalPaletteFlags draroza$first;

    /**
     * With two slots, two different global maps or sizes can stay cached at once. When both are
     * full, only the second is replaced.
     */
    @Unique
    private volatile GlobalPaletteFlags draroza$second;

    @Inject(method = "readPalette", at = @At("HEAD"), cancellable = true,
            remap = false)
    private void draroza$globalOnce(Palette<BlockState> palette, boolean[] temp,
                                     Object2BooleanOpenHashMap<BlockState> global,
                                     CallbackInfo ci) {
        // Returning without cancelling lets the original readPalette run.
        if (!(palette instanceof GlobalPalette)) return; // other palettes take the original path
        int size = palette.m_62680_();
        // The volatile field is read once into a local, so matches() and copyInto() act on the
        // same object.
        GlobalPaletteFlags flags = draroza$first;
        if (flags == null || !flags.matches(global, size)) {
            flags = draroza$second;
            if (flags == null || !flags.matches(global, size)) {
                flags = GlobalPaletteFlags.of(palette, global);
                // Two threads may build at once; the last write wins. Each thread still copies the
                // flags it checked or built.
                if (draroza$first == null) draroza$first = flags;
                else draroza$second = flags;
                PerfFix.ANTIXRAY_PALETTE.live(
                        "global palette flags built once ({} block states)", size);
            }
        }
        flags.copyInto(temp);
        // Cancelling skips the original body, so copyInto must have filled temp.
        ci.cancel();
    }
}
