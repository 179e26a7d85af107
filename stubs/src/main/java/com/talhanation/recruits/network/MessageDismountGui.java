// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageDismountGui (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import de.maxhenkel.recruits.corelib.net.Message;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** One recruit gets down from what he rides. */
public class MessageDismountGui implements Message<MessageDismountGui> {

    private UUID player;
    private UUID uuid;

    public MessageDismountGui() {
    }

    public MessageDismountGui(UUID player, UUID uuid) {
        this.player = player;
        this.uuid = uuid;
    }

    @Override
    public MessageDismountGui fromBytes(FriendlyByteBuf buf) {
        this.player = buf.m_130259_();
        this.uuid = buf.m_130259_();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(player);
        buf.m_130077_(uuid);
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        AbstractRecruitEntity r = Recruits.recruit(context.getSender(), uuid);
        if (r == null) return;
        r.setShouldMount(false);
        r.m_8127_();
    }
}
