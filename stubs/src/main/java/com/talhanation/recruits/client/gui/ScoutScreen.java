// Stand-in for the Recruits mod: com.talhanation.recruits.client.gui.ScoutScreen (only what Draroza calls).
package com.talhanation.recruits.client.gui;

import com.talhanation.recruits.entities.ScoutEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** The Recruits screen for one ScoutEntity, opened by a player. */
public class ScoutScreen extends net.minecraft.client.gui.screens.Screen {

    public ScoutScreen(ScoutEntity scout, Player player) {
        super(Component.literal(""));
    }
}
