// Stand-in for the Recruits mod: com.talhanation.recruits.CommandEvents (only what Draroza calls).
package com.talhanation.recruits;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.talhanation.recruits.client.gui.CommandScreen;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.inventory.CommandMenu;
import com.talhanation.recruits.world.RecruitsGroup;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** A player's command-screen memory, kept in his persistent data. */
public class CommandEvents {

    public static List<UUID> getSavedUUIDList(ServerPlayer player, String key) {
        if (!player.getPersistentData().m_128441_(key)) return new ArrayList<>();
        return RecruitsGroup.uuidListFromNbt(player.getPersistentData().m_128469_(key));
    }

    public static void saveUUIDList(ServerPlayer player, String key, List<UUID> list) {
        player.getPersistentData().m_128365_(key, RecruitsGroup.uuidListToNbt(list));
    }

    /** The formation the player's companies keep; -1 for none. */
    public static void saveFormation(ServerPlayer player, int formation) {
        player.getPersistentData().m_128405_("Formation", formation);
    }

    /** Tells a recruit of {@code owner}'s company {@code group} to shoot at will or to hold his shots. */
    public static void onRangedFireCommand(ServerPlayer player, UUID owner, AbstractRecruitEntity recruit, UUID group,
                                           boolean should) {
        if (recruit.isEffectedByCommand(owner) && (group == null || group.equals(recruit.getGroup()))) {
            recruit.setShouldRanged(should);
        }
    }

    /** Opens Recruits' command screen (over a command menu) on the client of the player, when he is the client's. */
    public static void openCommandScreen(Player player) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !mc.f_91074_.m_20148_().equals(player.m_20148_())) return;
        mc.m_91152_(new CommandScreen(new CommandMenu(), mc.f_91074_.m_150109_(), Component.m_237115_("gui.recruits.command")));
    }
}
