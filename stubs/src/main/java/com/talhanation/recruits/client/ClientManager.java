// Stand-in for the Recruits mod: com.talhanation.recruits.client.ClientManager (only what Draroza calls).
package com.talhanation.recruits.client;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.talhanation.recruits.world.RecruitsGroup;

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
     * updateGroups: asks the Recruits server for the group list, whose reply fills groups. No Recruits
     * server runs here, so groups keep what was put in them.
     */
    public static void updateGroups() {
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
