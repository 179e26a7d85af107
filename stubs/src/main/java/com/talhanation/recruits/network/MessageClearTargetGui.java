// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageClearTargetGui (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import de.maxhenkel.recruits.corelib.net.Message;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** One recruit drops his target. */
public class MessageClearTargetGui implements Message<MessageClearTargetGui> {

    private UUID player;
    private UUID recruit;

    public MessageClearTargetGui() {
    }

    public MessageClearTargetGui(UUID player, UUID recruit) {
        this.player = player;
        this.recruit = recruit;
    }

    @Override
    public MessageClearTargetGui fromBytes(FriendlyByteBuf buf) {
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
        AbstractRecruitEntity r = Recruits.recruit(context.getSender(), recruit);
        if (r == null) return;
        r.clearTarget();
    }
}
