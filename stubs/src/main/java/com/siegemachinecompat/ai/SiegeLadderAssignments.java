// Stand-in for the Siege Machine Compat mod: com.siegemachinecompat.ai.SiegeLadderAssignments (only what Draroza calls).
package com.siegemachinecompat.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SiegeLadderAssignments {

    /** The ladder entity id each recruit is assigned to, as its carrier or as a rider. */
    private static final Map<UUID, Integer> LADDER = new HashMap<>();

    public static void assignDriver(UUID recruit, int ladderId) {
        LADDER.put(recruit, ladderId);
    }

    public static void assignPassenger(UUID recruit, int ladderId) {
        LADDER.put(recruit, ladderId);
    }

    public static Integer getLadder(UUID recruit) {
        return LADDER.get(recruit);
    }

    public static void clear(UUID recruit) {
        LADDER.remove(recruit);
    }
}
