/*
 * Gates TFE's fauna climate check on RegionWarmth. When the region at the position is not ready,
 * isClimateValid is cancelled with false and the spawn is refused. When it is ready, the original
 * check runs unchanged.
 */
package com.draroza.mixin;

import com.draroza.core.PerfFix;
import com.draroza.world.RegionWarmth;

import net.dries007.tfc.common.entities.Fauna;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * TFE's fauna climate check fails until RegionWarmth reports the region
 * ready, so spawn checks don't build TFC's climate map on the server thread.
 */
@Pseudo
@Mixin(targets = "com.newterraearth.tfe.common.entity.NTEFaunaSpawnHelpers", remap = false)
public abstract class TfeSpawnClimateMixin {

    @Inject(method = "isClimateValid", at = @At(value = "HEAD"), cancellable = true, remap = false)
    private static void draroza$mapFirst(Fauna fauna, ServerLevelAccessor level, BlockPos pos, RandomSource random, CallbackInfoReturnable<Boolean> cir) {
        // Calls PerfFix's TFE_SPAWN_MAP entry with its description on every check, whether or not
        // the spawn is then refused.
        PerfFix.TFE_SPAWN_MAP.live("spawn checks never build TFC's map on the server thread");
        if (!RegionWarmth.ready(level.m_6018_(), pos)) {
            // Returning false only turns the spawn down for this attempt; a later check passes
            // once the region is ready.
            cir.setReturnValue(false);
        }
    }
}
