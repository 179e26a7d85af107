// Stand-in for the Siege Machine Compat mod: com.siegemachinecompat.ai.SiegeMachineTargets (only what Draroza calls).
package com.siegemachinecompat.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public class SiegeMachineTargets {

    /** Per recruit: where its ram should go, where its ladder should go, what its engine shoots at. */
    private static final Map<UUID, BlockPos> RAM = new HashMap<>();
    private static final Map<UUID, BlockPos> LADDER = new HashMap<>();
    private static final Map<UUID, BlockPos> RANGED = new HashMap<>();

    public static void setRamTarget(UUID recruit, BlockPos pos) {
        RAM.put(recruit, pos);
    }

    public static void clearRamTarget(UUID recruit) {
        RAM.remove(recruit);
    }

    public static void clearLadderTarget(UUID recruit) {
        LADDER.remove(recruit);
    }

    public static BlockPos getRangedTarget(UUID recruit) {
        return RANGED.get(recruit);
    }
}
