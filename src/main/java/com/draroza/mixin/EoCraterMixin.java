package com.draroza.mixin;

import com.draroza.claims.ExplosionGuard;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Explosion Overhaul: a crater submitted to {@code AsyncCraterManager.submit}
 *  is dropped when the shared {@link ExplosionGuard#eoRefusesCrater} policy
 *  refuses it for its centre and power. */
@Pseudo
@Mixin(targets = "com.vinlanx.explosionoverhaul.AsyncCraterManager", remap = false)
public abstract class EoCraterMixin {

    @Inject(method = "submit", at = @At("HEAD"), cancellable = true, remap = false)
    private static void draroza$spareClaims(ServerLevel level, Vec3 at, float power,
                                             CallbackInfo ci) {
        // A cancelled crater is never queued. An allowed crater continues with its original centre
        // and power.
        if (ExplosionGuard.eoRefusesCrater(at, power)) ci.cancel();
    }
}
