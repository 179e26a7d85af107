// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageAttack (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import de.maxhenkel.recruits.corelib.net.Message;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** The sender orders his company to attack what he looks at; aiming at it is not modelled, so the order changes nothing. */
public class MessageAttack implements Message<MessageAttack> {

    private UUID playerUuid;
    private UUID group;

    public MessageAttack() {
    }

    public MessageAttack(UUID playerUuid, UUID group) {
        this.playerUuid = playerUuid;
        this.group = group;
    }

    @Override
    public MessageAttack fromBytes(FriendlyByteBuf buf) {
        this.playerUuid = buf.m_130259_();
        this.group = buf.m_130259_();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(playerUuid);
        buf.m_130077_(group);
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
    }
}
