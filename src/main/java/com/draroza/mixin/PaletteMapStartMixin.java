package com.draroza.mixin;

import com.draroza.core.PaletteStart;
import com.draroza.core.PerfFix;

import net.minecraft.util.CrudeIncrementalIntIdentityHashBiMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Start every id map at the size {@link PaletteStart} picks instead of the requested one.
 */
@Mixin(CrudeIncrementalIntIdentityHashBiMap.class)
public abstract class PaletteMapStartMixin {

    /**
     * The argument is rewritten before the body reads it, so every caller gets PaletteStart's size
     * whatever it asked for.
     */
    @ModifyVariable(method = "create", at = @At("HEAD"), argsOnly = true)
    private static int draroza$startSmall(int expectedSize) {
        return PaletteStart.capacity(expectedSize, PerfFix.VANILLA_MAP);
    }
}
