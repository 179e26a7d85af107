// Stand-in for the Recruits mod: com.talhanation.recruits.CommandEvents (only what Draroza calls).
package com.talhanation.recruits;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsGroup;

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

    /** Opens Recruits' command screen for the player; Recruits' own screens are not modelled, so none opens. */
    public static void openCommandScreen(Player player) {
    }
}
