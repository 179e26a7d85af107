// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageRest (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraftforge.network.NetworkEvent;

/** The sender's company rests, or stops resting. */
public class MessageRest extends RecruitMessage<MessageRest> {

    private UUID player;
    private UUID group;
    private boolean should;

    public MessageRest() {
    }

    public MessageRest(UUID player, UUID group, boolean should) {
        this.player = player;
        this.group = group;
        this.should = should;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        for (AbstractRecruitEntity r : company(context.getSender(), player, group)) {
            r.setShouldRest(should);
        }
    }
}
