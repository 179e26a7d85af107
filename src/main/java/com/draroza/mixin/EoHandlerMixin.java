/*
 * Wraps EO's handleExplosion with ExplosionGuard.eoEnter at its start and eoLeave at its end, with
 * both given the same toBlow list, so any ExplosionGuard check made while the handler runs falls
 * between the two calls.
 */
package com.draroza.mixin;

import com.draroza.claims.ExplosionGuard;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Explosion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Holds {@link ExplosionGuard} open for the whole of an EO explosion.
 */
@Pseudo
@Mixin(targets = "com.vinlanx.explosionoverhaul.ServerExplosionHandler", remap = false)
public abstract class EoHandlerMixin {

    @Inject(method = "handleExplosion",
            at = @At("HEAD"), remap = false)
    private static void draroza$enter(ServerLevel level, Explosion explosion,
                                       List<BlockPos> toBlow, CallbackInfo ci) {
        // Runs before EO's own code, so the guard receives toBlow as EO received it, along with
        // the explosion itself.
        ExplosionGuard.eoEnter(explosion, toBlow);
    }

    @Inject(method = "handleExplosion",
            at = @At("RETURN"), remap = false)
    private static void draroza$leave(ServerLevel level, Explosion explosion,
                                       List<BlockPos> toBlow, CallbackInfo ci) {
        // A RETURN hook fires only on normal return instructions; if handleExplosion throws,
        // eoLeave is not reached.
        ExplosionGuard.eoLeave(toBlow);
    }
}
