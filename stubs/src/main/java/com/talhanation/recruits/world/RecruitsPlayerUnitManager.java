// Stand-in for the Recruits mod: com.talhanation.recruits.world.RecruitsPlayerUnitManager (only what Draroza calls).
package com.talhanation.recruits.world;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * How many recruits each lord keeps. Kept in the running server's world data
 * (data/recruits_units.dat of the overworld); with no server running, in memory.
 */
public class RecruitsPlayerUnitManager {

    /** Most recruits one lord may keep. */
    private static final int MAX_RECRUITS_PER_PLAYER = 100;

    private final Units offline = new Units();

    public int getRecruitCount(UUID player) {
        return data().counts.getOrDefault(player, 0);
    }

    public boolean canPlayerRecruit(String team, UUID player) {
        return getRecruitCount(player) < MAX_RECRUITS_PER_PLAYER;
    }

    public void addRecruits(UUID player, int count) {
        Units data = data();
        data.counts.merge(player, count, Integer::sum);
        data.m_77762_();
    }

    private Units data() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerLevel overworld = server == null ? null : server.m_129783_();
        if (overworld == null) return offline;
        return overworld.m_8895_().computeIfAbsent(Units::load, Units::new, "recruits_units");
    }

    /** The saved counts: one int per lord, keyed by his UUID. */
    private static final class Units extends SavedData {
        private final Map<UUID, Integer> counts = new HashMap<>();

        static Units load(CompoundTag tag) {
            Units data = new Units();
            for (String key : tag.m_128431_()) data.counts.put(UUID.fromString(key), tag.m_128451_(key));
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            counts.forEach((player, n) -> tag.m_128405_(player.toString(), n));
            return tag;
        }
    }
}
