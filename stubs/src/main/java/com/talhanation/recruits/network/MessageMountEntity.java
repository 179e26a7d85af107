// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageMountEntity (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraftforge.network.NetworkEvent;

/** The sender's company mounts up. */
public class MessageMountEntity extends RecruitMessage<MessageMountEntity> {

    private UUID uuid;
    private UUID group;

    public MessageMountEntity() {
    }

    public MessageMountEntity(UUID uuid, UUID target, UUID group) {
        this.uuid = uuid;
        this.group = group;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        for (AbstractRecruitEntity r : company(context.getSender(), uuid, group)) {
            r.setShouldMount(true);
        }
    }
}
