// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageOpenSpecialScreen (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import de.maxhenkel.recruits.corelib.net.Message;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.NetworkEvent;

/** The sender opens one recruit's special screen; Recruits' screens are not modelled, so none opens. */
public class MessageOpenSpecialScreen implements Message<MessageOpenSpecialScreen> {

    private UUID player;
    private UUID recruit;

    public MessageOpenSpecialScreen() {
    }

    public MessageOpenSpecialScreen(Player player, UUID recruit) {
        this.player = player.m_20148_();
        this.recruit = recruit;
    }

    @Override
    public MessageOpenSpecialScreen fromBytes(FriendlyByteBuf buf) {
        this.player = buf.m_130259_();
        this.recruit = buf.m_130259_();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(player);
        buf.m_130077_(recruit);
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
    }
}
