// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageShields (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import de.maxhenkel.recruits.corelib.net.Message;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** The sender's company raises or lowers its shields. */
public class MessageShields implements Message<MessageShields> {

    private UUID player;
    private UUID group;
    private boolean shields;

    public MessageShields() {
    }

    public MessageShields(UUID player, UUID group, boolean shields) {
        this.player = player;
        this.group = group;
        this.shields = shields;
    }

    @Override
    public MessageShields fromBytes(FriendlyByteBuf buf) {
        this.player = buf.m_130259_();
        this.group = buf.m_130259_();
        this.shields = buf.readBoolean();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(player);
        buf.m_130077_(group);
        buf.writeBoolean(shields);
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        for (AbstractRecruitEntity r : Recruits.company(context.getSender(), player, group)) {
            r.setShouldBlock(shields);
        }
    }
}
