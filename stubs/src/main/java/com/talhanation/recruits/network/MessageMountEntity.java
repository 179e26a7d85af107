// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageMountEntity (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import de.maxhenkel.recruits.corelib.net.Message;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** The sender's company mounts up. */
public class MessageMountEntity implements Message<MessageMountEntity> {

    private UUID uuid;
    private UUID target;
    private UUID group;

    public MessageMountEntity() {
    }

    public MessageMountEntity(UUID uuid, UUID target, UUID group) {
        this.uuid = uuid;
        this.target = target;
        this.group = group;
    }

    @Override
    public MessageMountEntity fromBytes(FriendlyByteBuf buf) {
        this.uuid = buf.m_130259_();
        this.target = buf.m_130259_();
        this.group = buf.m_130259_();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(uuid);
        buf.m_130077_(target);
        buf.m_130077_(group);
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        for (AbstractRecruitEntity r : Recruits.company(context.getSender(), uuid, group)) {
            r.setShouldMount(true);
        }
    }
}
