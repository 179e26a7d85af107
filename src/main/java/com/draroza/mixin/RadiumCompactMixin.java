/*
 * Replaces SimpleBitStorage.compact for storages whose mask is at least 4096 and whose out array
 * matches the entry count. It unpacks each long word entry by entry and writes one destination
 * palette id per entry. Any other storage falls through to the normal compact.
 */
package com.draroza.mixin;

import com.draroza.core.PerfFix;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.chunk.Palette;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces {@code compact} for wide storages: each stored value is remapped into the
 * destination palette once, and a run of equal values reuses the last id.
 */
@Mixin(SimpleBitStorage.class)
public abstract class RadiumCompactMixin {

    @Shadow @Final private long[] f_184707_;
    @Shadow @Final private int f_184708_;
    @Shadow @Final private long f_184709_;
    @Shadow @Final private int f_184710_;
    @Shadow @Final private int f_184711_;

    @Inject(method = "compact(Lnet/minecraft/world/level/chunk/Palette;"
                   + "Lnet/minecraft/world/level/chunk/Palette;[S)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private <T> void draroza$compactWide(Palette<T> src, Palette<T> dst, short[] out,
                                          CallbackInfo ci) {
        // Only storages whose value mask is at least 4096 take this path.
        if (f_184709_ < 4096L || out.length != f_184710_) {
            return;
        }
        PerfFix.RADIUM_COMPACT.live("skipped a {}-entry table", f_184709_ + 1);

        Int2IntOpenHashMap ids = new Int2IntOpenHashMap(64);
        // A miss returns -1, so a stored id of 0 still counts as found.
        ids.defaultReturnValue(-1);

        // lastValue starts at -1 so the first entry goes through the lookup.
        int lastValue = -1;
        int lastId = 0;
        int idx = 0;
        for (long word : f_184707_) {
            // Each word gives up to f_184711_ entries, each taken from its low bits by the mask
            // and then shifted off by f_184708_ bits; idx stops at f_184710_, so the last word's
            // unused bits are never written.
            for (int e = 0; e < f_184711_ && idx < f_184710_; e++, idx++) {
                int value = (int) (word & f_184709_);
                word >>= f_184708_;
                // Example: entries 5, 5, 7 cost one map check for the first 5, none for the second
                // 5, and one for the 7.
                if (value != lastValue) {
                    int id = ids.get(value);
                    if (id < 0) {
                        // A value that has not been seen yet goes through src and then dst once,
                        // and the resulting id is cached.
                        id = dst.m_6796_(src.m_5795_(value));
                        ids.put(value, id);
                    }
                    lastValue = value;
                    lastId = id;
                }
                out[idx] = (short) lastId;
            }
        }
        // Cancelling skips the normal compact, because out is already filled.
        ci.cancel();
    }
}
