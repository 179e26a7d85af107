// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageRangedFire (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import com.talhanation.recruits.CommandEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import de.maxhenkel.recruits.corelib.net.Message;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** The sender's company shoots at will, or holds its shots. */
public class MessageRangedFire implements Message<MessageRangedFire> {

    private UUID player;
    private UUID group;
    private boolean should;

    public MessageRangedFire() {
    }

    public MessageRangedFire(UUID player, UUID group, boolean should) {
        this.player = player;
        this.group = group;
        this.should = should;
    }

    @Override
    public MessageRangedFire fromBytes(FriendlyByteBuf buf) {
        this.player = buf.m_130259_();
        this.group = buf.m_130259_();
        this.should = buf.readBoolean();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(player);
        buf.m_130077_(group);
        buf.writeBoolean(should);
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        for (AbstractRecruitEntity r : Recruits.company(context.getSender(), player, group)) {
            CommandEvents.onRangedFireCommand(context.getSender(), player, r, group, should);
        }
    }
}
