// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageClearTarget (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import de.maxhenkel.recruits.corelib.net.Message;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** The sender's company drops its targets. */
public class MessageClearTarget implements Message<MessageClearTarget> {

    private UUID uuid;
    private UUID group;

    public MessageClearTarget() {
    }

    public MessageClearTarget(UUID uuid, UUID group) {
        this.uuid = uuid;
        this.group = group;
    }

    @Override
    public MessageClearTarget fromBytes(FriendlyByteBuf buf) {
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
            r.clearTarget();
        }
    }
}
