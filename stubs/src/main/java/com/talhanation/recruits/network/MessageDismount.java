// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageDismount (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import de.maxhenkel.recruits.corelib.net.Message;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** The sender's company gets down from whatever it rides. */
public class MessageDismount implements Message<MessageDismount> {

    private UUID uuid;
    private UUID group;

    public MessageDismount() {
    }

    public MessageDismount(UUID uuid, UUID group) {
        this.uuid = uuid;
        this.group = group;
    }

    @Override
    public MessageDismount fromBytes(FriendlyByteBuf buf) {
        this.uuid = buf.m_130259_();
        this.group = buf.m_130259_();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(uuid);
        buf.m_130077_(group);
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        for (AbstractRecruitEntity r : Recruits.company(context.getSender(), uuid, group)) {
            r.setShouldMount(false);
            r.m_8127_();
        }
    }
}
