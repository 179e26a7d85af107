// Stand-in for the Recruits mod: com.talhanation.recruits.world.RecruitsGroupsManager (only what Draroza calls).
package com.talhanation.recruits.world;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.talhanation.recruits.client.ClientManager;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.host.Host;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Every lord's companies, by company UUID. They are kept in the running server's world data
 * (data/recruits_groups.dat of the overworld), so they last across restarts; with no server running
 * they are kept in memory.
 */
public class RecruitsGroupsManager {

    private final Groups offline = new Groups();

    public RecruitsGroup getGroup(UUID id) {
        return data().byId.get(id);
    }

    /** The player's company with this name that is not removed, or null. */
    public RecruitsGroup getPlayersGroupByName(ServerPlayer player, String name) {
        for (RecruitsGroup g : data().byId.values()) {
            if (!g.removed && player.m_20148_().equals(g.getPlayerUUID()) && name.equals(g.getName())) return g;
        }
        return null;
    }

    public void addOrUpdateGroup(ServerLevel level, ServerPlayer player, RecruitsGroup group) {
        Groups data = data();
        data.byId.put(group.getUUID(), group);
        data.m_77762_();
    }

    /** Files a man into a company, taking him out of any other. */
    public void addMember(UUID groupId, UUID recruit, ServerLevel level) {
        Groups data = data();
        RecruitsGroup g = data.byId.get(groupId);
        if (g == null) return;
        for (RecruitsGroup other : data.byId.values()) {
            other.members.remove(recruit);
        }
        g.members.add(recruit);
        data.m_77762_();
    }

    /**
     * Sends a player his companies not removed: the host's client takes them as its group list (copies, as sent),
     * a company it already knows keeping the client's pick (its disabled flag, set on the client alone).
     */
    public void broadCastGroupsToPlayer(ServerPlayer player) {
        Host host = Host.current();
        if (host == null || host.clientPlayer() != player) return;
        List<RecruitsGroup> mine = new ArrayList<>();
        for (RecruitsGroup g : data().byId.values()) {
            if (g.removed || !player.m_20148_().equals(g.getPlayerUUID())) continue;
            RecruitsGroup copy = RecruitsGroup.fromNBT(g.toNBT());
            RecruitsGroup known = ClientManager.getGroup(g.getUUID());
            if (known != null) copy.setDisabled(known.isDisabled());
            mine.add(copy);
        }
        ClientManager.groups = mine;
    }

    private Groups data() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerLevel overworld = server == null ? null : server.m_129783_();
        if (overworld == null) return offline;
        return overworld.m_8895_().computeIfAbsent(Groups::load, Groups::new, "recruits_groups");
    }

    /** The saved companies: {@code Groups}, a list of companies as {@link RecruitsGroup#toNBT} writes them. */
    private static final class Groups extends SavedData {
        private final Map<UUID, RecruitsGroup> byId = new LinkedHashMap<>();

        static Groups load(CompoundTag tag) {
            Groups data = new Groups();
            ListTag list = tag.m_128437_("Groups", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                RecruitsGroup g = RecruitsGroup.fromNBT(list.m_128728_(i));
                data.byId.put(g.getUUID(), g);
            }
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag list = new ListTag();
            for (RecruitsGroup g : byId.values()) list.add(g.toNBT());
            tag.m_128365_("Groups", list);
            return tag;
        }
    }
}
