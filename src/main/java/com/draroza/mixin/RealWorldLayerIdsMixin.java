/*
 * Swaps the reflective staticInt read inside CoverageRareBiomes.isLayer for a lookup in
 * LayerIdCache, keyed by the same class name and field name.
 */
package com.draroza.mixin;

import com.draroza.core.PerfFix;
import com.draroza.world.LayerIdCache;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Serves layer ids from {@link LayerIdCache} instead of reading them by reflection on
 * every {@code isLayer} call.
 */
@Pseudo
@Mixin(targets = "net.yazloysasha.tfcrealworld.world.biome.CoverageRareBiomes", remap = false)
public abstract class RealWorldLayerIdsMixin {

    @Redirect(method = "isLayer",
              remap = false,
              at = @At(value = "INVOKE", remap = false,
                       target = "Lnet/yazloysasha/tfcrealworld/world/biome/CoverageRareBiomes;"
                              + "staticInt(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Integer;"))
    private static Integer draroza$cachedLayerId(String className, String field) {
        // Runs on every isLayer call that would have reached staticInt.
        PerfFix.REAL_WORLD_LAYERS.live("layer ids read once, not by reflection per map cell");
        // The Integer from the cache takes the place of staticInt's result, so isLayer uses it
        // exactly as it used the reflective read.
        return LayerIdCache.get(className, field);
    }
}
