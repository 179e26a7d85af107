// Stand-in for the Recruits mod: its factions' keeper (what its faction screen's create and join change).
package com.talhanation.recruits.world;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Every faction, by name. They are kept in the running server's world data (data/recruits_factions.dat of the
 * overworld), so they last across restarts; with no server running they are kept in memory.
 */
public class RecruitsFactionManager {

    private final Factions offline = new Factions();

    /** The factions, in the order they were founded. */
    public List<RecruitsFaction> getFactions() {
        return new ArrayList<>(data().byName.values());
    }

    /** The faction of that name, or null. */
    public RecruitsFaction getFactionByName(String name) {
        return data().byName.get(name);
    }

    /** The faction the player is a member of, or null. */
    public RecruitsFaction getFactionOf(UUID player) {
        for (RecruitsFaction f : data().byName.values()) {
            if (f.members.contains(player)) return f;
        }
        return null;
    }

    /** A new faction, its leader its first member. */
    public void addFaction(RecruitsFaction faction) {
        Factions data = data();
        data.byName.put(faction.getName(), faction);
        data.m_77762_();
    }

    /** The player is a member of the faction from now on. */
    public void addMember(RecruitsFaction faction, UUID player) {
        faction.members.add(player);
        data().m_77762_();
    }

    private Factions data() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerLevel overworld = server == null ? null : server.m_129783_();
        if (overworld == null) return offline;
        return overworld.m_8895_().computeIfAbsent(Factions::load, Factions::new, "recruits_factions");
    }

    /** The saved factions: {@code Factions}, a list of factions as {@link RecruitsFaction#toNBT} writes them. */
    private static final class Factions extends SavedData {
        private final Map<String, RecruitsFaction> byName = new LinkedHashMap<>();

        static Factions load(CompoundTag tag) {
            Factions data = new Factions();
            ListTag list = tag.m_128437_("Factions", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                RecruitsFaction f = RecruitsFaction.fromNBT(list.m_128728_(i));
                data.byName.put(f.getName(), f);
            }
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag list = new ListTag();
            for (RecruitsFaction f : byName.values()) list.add(f.toNBT());
            tag.m_128365_("Factions", list);
            return tag;
        }
    }
}
