// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageClearUpkeep (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraftforge.network.NetworkEvent;

/** The sender's company forgets its upkeep store. */
public class MessageClearUpkeep extends RecruitMessage<MessageClearUpkeep> {

    private UUID uuid;
    private UUID group;

    public MessageClearUpkeep() {
    }

    public MessageClearUpkeep(UUID uuid, UUID group) {
        this.uuid = uuid;
        this.group = group;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        for (AbstractRecruitEntity r : company(context.getSender(), uuid, group)) {
            r.clearUpkeepPos();
            r.clearUpkeepEntity();
        }
    }
}
