// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageHire (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import com.talhanation.recruits.RecruitEvent;
import com.talhanation.recruits.RecruitEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.NetworkEvent;

/** The sender hires a recruit into a company. A cancelled {@link RecruitEvent.Hired} stops the hire. */
public class MessageHire extends RecruitMessage<MessageHire> {

    private UUID player;
    private UUID recruit;
    private UUID groupUUID;

    public MessageHire() {
    }

    public MessageHire(UUID player, UUID recruit, UUID groupUUID) {
        this.player = player;
        this.recruit = recruit;
        this.groupUUID = groupUUID;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        AbstractRecruitEntity r = recruit(context.getSender(), recruit);
        if (r == null) return;
        if (MinecraftForge.EVENT_BUS.post(new RecruitEvent.Hired(context.getSender(), r))) return;
        r.assignToPlayer(player, RecruitEvents.recruitsGroupsManager.getGroup(groupUUID));
        RecruitEvents.recruitsPlayerUnitManager.addRecruits(player, 1);
        if (r.getGroup() != null) RecruitEvents.recruitsGroupsManager.addMember(r.getGroup(), recruit, (ServerLevel) r.m_9236_());
    }
}
