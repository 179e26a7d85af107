// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageUpkeepPos (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import de.maxhenkel.recruits.corelib.net.Message;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** The sender's company takes its upkeep from the store at a block. */
public class MessageUpkeepPos implements Message<MessageUpkeepPos> {

    private UUID player;
    private UUID group;
    private BlockPos pos;

    public MessageUpkeepPos() {
    }

    public MessageUpkeepPos(UUID player, UUID group, BlockPos pos) {
        this.player = player;
        this.group = group;
        this.pos = pos;
    }

    @Override
    public MessageUpkeepPos fromBytes(FriendlyByteBuf buf) {
        this.player = buf.m_130259_();
        this.group = buf.m_130259_();
        this.pos = Recruits.readPos(buf);
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(player);
        buf.m_130077_(group);
        Recruits.writePos(buf, pos);
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        for (AbstractRecruitEntity r : Recruits.company(context.getSender(), player, group)) {
            r.setUpkeepPos(pos);
        }
    }
}
