// Stand-in for the Siege Machine Compat mod: com.siegemachinecompat.ai.SiegeMachineTargets (only what Draroza calls).
package com.siegemachinecompat.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public class SiegeMachineTargets {

    /** The spot each crewman hauls his ranged engine to (the mod's rangedtarget command sets it). */
    private static final Map<UUID, BlockPos> RANGED = new HashMap<>();

    /** The block each ram driver drives his ram at and batters (the ram goal works it). */
    private static final Map<UUID, BlockPos> RAM = new HashMap<>();

    public static void setRamTarget(UUID recruit, BlockPos pos) {
        RAM.put(recruit, pos);
    }

    public static void clearRamTarget(UUID recruit) {
        RAM.remove(recruit);
    }

    public static BlockPos getRamTarget(UUID recruit) {
        return RAM.get(recruit);
    }

    public static void clearLadderTarget(UUID recruit) {
    }

    public static BlockPos getRangedTarget(UUID recruit) {
        return RANGED.get(recruit);
    }

    public static void setRangedTarget(UUID recruit, BlockPos pos) {
        RANGED.put(recruit, pos);
    }

    /** Whether he had a spot to haul to. */
    public static boolean clearRangedTarget(UUID recruit) {
        return RANGED.remove(recruit) != null;
    }

    /** Every crewman's spot, live. */
    public static Map<UUID, BlockPos> rangedTargets() {
        return RANGED;
    }
}
