// Stand-in for the Siege Machine Compat mod: com.siegemachinecompat.ai.SiegeMachineTargets (only what Draroza calls).
package com.siegemachinecompat.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public class SiegeMachineTargets {

    private static final Map<UUID, BlockPos> RANGED = new HashMap<>();

    public static void setRamTarget(UUID recruit, BlockPos pos) {
    }

    public static void clearRamTarget(UUID recruit) {
    }

    public static void clearLadderTarget(UUID recruit) {
    }

    public static BlockPos getRangedTarget(UUID recruit) {
        return RANGED.get(recruit);
    }
}
