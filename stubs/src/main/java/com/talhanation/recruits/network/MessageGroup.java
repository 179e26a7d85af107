// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageGroup (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import com.talhanation.recruits.RecruitEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.network.NetworkEvent;

/** The sender files one recruit into a company. */
public class MessageGroup extends RecruitMessage<MessageGroup> {

    private UUID groupUUID;
    private UUID recruitUUID;

    public MessageGroup() {
    }

    public MessageGroup(UUID groupUUID, UUID recruitUUID) {
        this.groupUUID = groupUUID;
        this.recruitUUID = recruitUUID;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        AbstractRecruitEntity r = recruit(context.getSender(), recruitUUID);
        if (r == null) return;
        r.setGroupUUID(groupUUID);
        RecruitEvents.recruitsGroupsManager.addMember(groupUUID, recruitUUID, (ServerLevel) r.m_9236_());
    }
}
