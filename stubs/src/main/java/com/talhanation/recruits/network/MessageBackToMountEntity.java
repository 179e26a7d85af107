// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageBackToMountEntity (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraftforge.network.NetworkEvent;

/** The sender sends his company back to their mounts. */
public class MessageBackToMountEntity extends RecruitMessage<MessageBackToMountEntity> {

    private UUID uuid;
    private UUID group;

    public MessageBackToMountEntity() {
    }

    public MessageBackToMountEntity(UUID uuid, UUID group) {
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
