// Stand-in for the Siege Machine Compat mod: com.siegemachinecompat.ai.SiegeLadderAssignments (only what Draroza calls).
package com.siegemachinecompat.ai;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SiegeLadderAssignments {

    /** The ladder entity id each recruit is assigned to, as its carrier or as a rider. */
    private static final Map<UUID, Integer> LADDER = new HashMap<>();
    /** Those assigned as its carrier, at its controls. */
    private static final Set<UUID> DRIVERS = new HashSet<>();

    public static void assignDriver(UUID recruit, int ladderId) {
        LADDER.put(recruit, ladderId);
        DRIVERS.add(recruit);
    }

    public static void assignPassenger(UUID recruit, int ladderId) {
        LADDER.put(recruit, ladderId);
        DRIVERS.remove(recruit);
    }

    public static Integer getLadder(UUID recruit) {
        return LADDER.get(recruit);
    }

    public static void clear(UUID recruit) {
        LADDER.remove(recruit);
        DRIVERS.remove(recruit);
    }

    public static boolean isDriver(UUID recruit) {
        return DRIVERS.contains(recruit);
    }

    /** Every assignment, live. */
    public static Map<UUID, Integer> all() {
        return LADDER;
    }
}
