package com.draroza.mixin;

import com.draroza.claims.ExplosionGuard;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A stalactite's reply to an explosion is to drop onto whatever is beneath it.
 * Explosions whose reach touches a claim skip that.
 */
@Pseudo
@Mixin(targets = "com.vinlanx.explosionoverhaul.DripstoneEffects", remap = false)
public abstract class EoDripstoneMixin {

    @Inject(method = "handleDripstoneFall",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void draroza$spareClaims(ServerLevel level, BlockPos centre, int radius,
            RandomSource random, CallbackInfo ci) {
        // The check reaches two past the blast radius, so radius 5 is tested at 7.0. Cancelling at
        // HEAD skips the whole fall for this explosion, not just the stalactites inside a claim.
        if (ExplosionGuard.eoSpares(level, centre, radius + 2.0)) {
            ci.cancel();
        }
    }
}
