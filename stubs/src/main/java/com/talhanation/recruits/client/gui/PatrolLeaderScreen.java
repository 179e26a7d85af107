// Stand-in for the Recruits mod: com.talhanation.recruits.client.gui.PatrolLeaderScreen (only what Draroza calls).
package com.talhanation.recruits.client.gui;

import com.talhanation.recruits.entities.AbstractLeaderEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** The Recruits screen for one AbstractLeaderEntity, opened by a player. */
public class PatrolLeaderScreen extends net.minecraft.client.gui.screens.Screen {

    public PatrolLeaderScreen(AbstractLeaderEntity leader, Player player) {
        super(Component.literal(""));
    }
}
