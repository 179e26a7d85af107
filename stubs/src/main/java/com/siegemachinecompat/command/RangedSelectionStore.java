// Stand-in for the Siege Machine Compat mod: com.siegemachinecompat.command.RangedSelectionStore (only what Draroza calls).
package com.siegemachinecompat.command;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class RangedSelectionStore {

    /** The machine entity id each player has selected. */
    private static final Map<UUID, Integer> SELECTED = new HashMap<>();

    public static void select(UUID player, int entityId) {
        SELECTED.put(player, entityId);
    }

    public static Integer get(UUID player) {
        return SELECTED.get(player);
    }

    public static void clear(UUID player) {
        SELECTED.remove(player);
    }
}
