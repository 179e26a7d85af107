// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageClearUpkeepGui (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import de.maxhenkel.recruits.corelib.net.Message;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** One recruit forgets his upkeep store. */
public class MessageClearUpkeepGui implements Message<MessageClearUpkeepGui> {

    private UUID uuid;

    public MessageClearUpkeepGui() {
    }

    public MessageClearUpkeepGui(UUID uuid) {
        this.uuid = uuid;
    }

    @Override
    public MessageClearUpkeepGui fromBytes(FriendlyByteBuf buf) {
        this.uuid = buf.m_130259_();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(uuid);
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        AbstractRecruitEntity r = Recruits.recruit(context.getSender(), uuid);
        if (r == null) return;
        r.clearUpkeepPos();
        r.clearUpkeepEntity();
    }
}
