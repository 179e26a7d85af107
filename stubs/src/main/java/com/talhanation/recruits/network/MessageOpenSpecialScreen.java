// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageOpenSpecialScreen (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkEvent;

/** The sender opens one recruit's special screen; Recruits' screens are not modelled, so none opens. */
public class MessageOpenSpecialScreen extends RecruitMessage<MessageOpenSpecialScreen> {

    public MessageOpenSpecialScreen() {
    }

    public MessageOpenSpecialScreen(Player player, UUID recruit) {
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
    }
}
