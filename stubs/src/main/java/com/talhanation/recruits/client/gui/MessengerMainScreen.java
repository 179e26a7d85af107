// Stand-in for the Recruits mod: com.talhanation.recruits.client.gui.MessengerMainScreen (only what Draroza calls).
package com.talhanation.recruits.client.gui;

import com.talhanation.recruits.entities.MessengerEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** The Recruits screen for one MessengerEntity, opened by a player. */
public class MessengerMainScreen extends net.minecraft.client.gui.screens.Screen {

    public MessengerMainScreen(MessengerEntity messenger, Player player) {
        super(Component.literal(""));
    }
}
