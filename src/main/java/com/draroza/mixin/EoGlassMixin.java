/*
 * Makes EO's glass break test answer no for any position that ExplosionGuard.eoSpares accepts;
 * every other position is left to EO's own test.
 */
package com.draroza.mixin;

import com.draroza.claims.ExplosionGuard;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps EO from breaking glass at positions that {@link ExplosionGuard} spares.
 */
@Pseudo
@Mixin(targets = "com.vinlanx.explosionoverhaul.GlassBreakingEffects", remap = false)
public abstract class EoGlassMixin {

    @Inject(method = "shouldBreak",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void draroza$spareClaims(ServerLevel level, Vec3 centre, BlockPos pos, float power,
            RandomSource random, double distance, CallbackInfoReturnable<Boolean> cir) {
        // Only the block position is checked here; the centre, power, random source and distance
        // play no part in sparing it.
        if (ExplosionGuard.eoSpares(pos)) {
            // Setting a return value on this cancellable hook also cancels it, so EO's own test
            // never runs for a spared position.
            cir.setReturnValue(false);
        }
    }
}
