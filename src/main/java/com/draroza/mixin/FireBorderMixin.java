package com.draroza.mixin;

import com.draroza.claims.FireBorders;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fire at realm borders: the fire block being ticked is remembered as the source while its tick
 * runs, and the flames it would light or the blocks it would burn are checked by
 * {@link FireBorders} against the chunk borders.
 */
@Mixin(FireBlock.class)
public abstract class FireBorderMixin {

    @Inject(method = {"m_213897_", "tick"}, at = @At("HEAD"), remap = false)
    private void draroza$follow(BlockState state, ServerLevel level, BlockPos pos, RandomSource random, CallbackInfo ci) {
        FireBorders.ticking(level, pos);
    }

    @Inject(method = {"m_213897_", "tick"}, at = @At("RETURN"), remap = false)
    private void draroza$lose(BlockState state, ServerLevel level, BlockPos pos, RandomSource random, CallbackInfo ci) {
        FireBorders.done();
    }

    /** A neighbouring block across a closed border does not catch. */
    @Inject(method = "tryCatchFire", at = @At("HEAD"), cancellable = true, remap = false)
    private void draroza$catch(Level level, BlockPos pos, int chance, RandomSource random, int age, Direction face,
                               CallbackInfo ci) {
        if (!FireBorders.mayReach(level, pos)) ci.cancel();
    }

    /** No new flame is lit across a closed border. */
    @Redirect(method = {"m_213897_", "tick"}, remap = false, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerLevel;m_7731_(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;I)Z"))
    private boolean draroza$light(ServerLevel level, BlockPos pos, BlockState state, int flags) {
        return FireBorders.mayReach(level, pos) && level.m_7731_(pos, state, flags);
    }
}
