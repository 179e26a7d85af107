// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageAggro (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraftforge.network.NetworkEvent;

/** The sender sets the aggro state of his company. */
public class MessageAggro extends RecruitMessage<MessageAggro> {

    private UUID player;
    private int state;
    private UUID group;

    public MessageAggro() {
    }

    public MessageAggro(UUID player, int state, UUID group) {
        this.player = player;
        this.state = state;
        this.group = group;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        for (AbstractRecruitEntity r : company(context.getSender(), player, group)) {
            r.setAggroState(state);
        }
    }
}
