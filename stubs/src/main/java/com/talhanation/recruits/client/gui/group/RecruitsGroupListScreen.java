// Stand-in for the Recruits mod: com.talhanation.recruits.client.gui.group.RecruitsGroupListScreen (only what Draroza calls).
package com.talhanation.recruits.client.gui.group;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** The Recruits list of a player's groups. */
public class RecruitsGroupListScreen extends net.minecraft.client.gui.screens.Screen {

    public RecruitsGroupListScreen(Player player) {
        super(Component.literal(""));
    }
}
