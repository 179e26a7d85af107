// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageClearTarget (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraftforge.network.NetworkEvent;

/** The sender's company drops its targets. */
public class MessageClearTarget extends RecruitMessage<MessageClearTarget> {

    private UUID uuid;
    private UUID group;

    public MessageClearTarget() {
    }

    public MessageClearTarget(UUID uuid, UUID group) {
        this.uuid = uuid;
        this.group = group;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        for (AbstractRecruitEntity r : company(context.getSender(), uuid, group)) {
            r.clearTarget();
        }
    }
}
