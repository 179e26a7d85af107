// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageDismount (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraftforge.network.NetworkEvent;

/** The sender's company gets down from whatever it rides. */
public class MessageDismount extends RecruitMessage<MessageDismount> {

    private UUID uuid;
    private UUID group;

    public MessageDismount() {
    }

    public MessageDismount(UUID uuid, UUID group) {
        this.uuid = uuid;
        this.group = group;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        for (AbstractRecruitEntity r : company(context.getSender(), uuid, group)) {
            r.setShouldMount(false);
            r.m_8127_();
        }
    }
}
