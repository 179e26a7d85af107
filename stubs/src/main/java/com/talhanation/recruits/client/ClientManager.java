// Stand-in for the Recruits mod: com.talhanation.recruits.client.ClientManager (only what Draroza calls).
package com.talhanation.recruits.client;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.talhanation.recruits.RecruitEvents;
import com.talhanation.recruits.world.RecruitsGroup;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

import net.minecraft.world.item.ItemStack;

/** What the Recruits client knows: the player's groups, the hire currency, and the selections its screens share. */
public final class ClientManager {
    /** The player's groups as last sent by the server. */
    public static List<RecruitsGroup> groups = new ArrayList<>();
    /** The item recruits are paid in, shown with the price as its count. */
    public static ItemStack currency;
    public static boolean canPlayerHire;
    public static int groupSelection;
    public static int formationSelection;

    /**
     * updateGroups: asks the Recruits server for the player's group list, whose reply fills groups (the
     * server runs in this process, so the ask is a call).
     */
    public static void updateGroups() {
        Minecraft mc = Minecraft.m_91087_();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (mc.f_91074_ == null || server == null) {
            return;
        }
        ServerPlayer player = server.getPlayerList().m_11259_(mc.f_91074_.m_20148_());
        if (player != null) {
            RecruitEvents.recruitsGroupsManager.broadCastGroupsToPlayer(player);
        }
    }

    /** The known group with this id, or null. */
    public static RecruitsGroup getGroup(UUID id) {
        if (groups == null || id == null) {
            return null;
        }
        for (RecruitsGroup group : groups) {
            if (id.equals(group.getUUID())) {
                return group;
            }
        }
        return null;
    }
}
