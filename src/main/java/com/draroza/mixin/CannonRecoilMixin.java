package com.draroza.mixin;

import com.draroza.recruits.GunDrill;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Siege Machines: tells {@code GunDrill} that a cannon is firing, at the
 * start of its {@code shoot}.
 */
@Pseudo
@Mixin(targets = "ru.magistu.siegemachines.entity.machine.Cannon",
        remap = false)
public abstract class CannonRecoilMixin {

    @Inject(method = "shoot", at = @At("HEAD"), remap = false)
    private void draroza$markThePlace(CallbackInfo ci) {
        // This runs before the body of shoot() and cannot cancel, so GunDrill is told on every
        // shot and never blocks one.
        GunDrill.fired((Entity) (Object) this);
    }
}
