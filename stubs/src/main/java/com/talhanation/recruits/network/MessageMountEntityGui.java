// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageMountEntityGui (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import de.maxhenkel.recruits.corelib.net.Message;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** One recruit mounts up (or goes back to his mount). */
public class MessageMountEntityGui implements Message<MessageMountEntityGui> {

    private UUID recruit;
    private boolean back;

    public MessageMountEntityGui() {
    }

    public MessageMountEntityGui(UUID recruit, boolean back) {
        this.recruit = recruit;
        this.back = back;
    }

    @Override
    public MessageMountEntityGui fromBytes(FriendlyByteBuf buf) {
        this.recruit = buf.m_130259_();
        this.back = buf.readBoolean();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(recruit);
        buf.writeBoolean(back);
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        AbstractRecruitEntity r = Recruits.recruit(context.getSender(), recruit);
        if (r == null) return;
        r.setShouldMount(true);
    }
}
