package com.draroza.mixin;

import com.draroza.core.PerfFix;

import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Save churn: vanilla re-saves a changed chunk no more than once every
 * {@code 10 000 ms} in {@code saveChunkIfNeeded}. This raises that to
 * {@code 60 000 ms}.
 *
 * <p>The literal is matched as a {@code long}.
 */
@Mixin(ChunkMap.class)
public abstract class ChunkSaveCooldownMixin {

    /**
     * This matches only the 10000L literal in this method; if the literal differs, nothing
     * changes.
     */
    @ModifyConstant(method = "saveChunkIfNeeded", constant = @Constant(longValue = 10000L))
    private long draroza$cooldown(long vanillaMs) {
        PerfFix.SAVE_COOLDOWN.live("a changed chunk is re-saved at most once a minute (vanilla 10 s)");
        // The vanilla value is ignored: 60000L is returned every time the constant is read.
        return 60000L;
    }
}
