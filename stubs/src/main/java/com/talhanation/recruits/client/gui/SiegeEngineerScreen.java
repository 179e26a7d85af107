// Stand-in for the Recruits mod: com.talhanation.recruits.client.gui.SiegeEngineerScreen (only what Draroza calls).
package com.talhanation.recruits.client.gui;

import com.talhanation.recruits.entities.SiegeEngineerEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** The Recruits screen for one SiegeEngineerEntity, opened by a player. */
public class SiegeEngineerScreen extends net.minecraft.client.gui.screens.Screen {

    public SiegeEngineerScreen(SiegeEngineerEntity siegeEngineer, Player player) {
        super(Component.literal(""));
    }
}
