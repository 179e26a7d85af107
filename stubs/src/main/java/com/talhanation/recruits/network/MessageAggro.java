// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageAggro (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import de.maxhenkel.recruits.corelib.net.Message;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** The sender sets the aggro state of his company. */
public class MessageAggro implements Message<MessageAggro> {

    private UUID player;
    private int state;
    private UUID group;

    public MessageAggro() {
    }

    public MessageAggro(UUID player, int state, UUID group) {
        this.player = player;
        this.state = state;
        this.group = group;
    }

    @Override
    public MessageAggro fromBytes(FriendlyByteBuf buf) {
        this.player = buf.m_130259_();
        this.state = buf.readInt();
        this.group = buf.m_130259_();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(player);
        buf.writeInt(state);
        buf.m_130077_(group);
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        for (AbstractRecruitEntity r : Recruits.company(context.getSender(), player, group)) {
            r.setAggroState(state);
        }
    }
}
