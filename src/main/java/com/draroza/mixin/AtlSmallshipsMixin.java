package com.draroza.mixin;

import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * All The Leaks {@code UntrackedIssue001} for smallships: its
 * {@code clearSmallshipsVariables} is cancelled outright.
 *
 * <p>{@code require = 0}, so a missing target is not an error.
 * {@code remap = false}: the target is the mod's own class.
 */
@Pseudo
@Mixin(targets = "dev.uncandango.alltheleaks.leaks.common.mods.smallships.UntrackedIssue001",
        remap = false)
public abstract class AtlSmallshipsMixin {

    @Inject(method = "clearSmallshipsVariables", at = @At("HEAD"), cancellable = true,
            remap = false, require = 0)
    private static void draroza$nothingToClear(ChunkMap map, CallbackInfo ci) {
        // The cancel is unconditional, so the routine never runs for smallships. If the target is
        // absent, the hook is simply not applied.
        ci.cancel();
    }
}
