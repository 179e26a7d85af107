// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageMovement (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraftforge.network.NetworkEvent;

/** The sender gives his company a follow state: 2 holds where each stands, 4 holds at the sender. */
public class MessageMovement extends RecruitMessage<MessageMovement> {

    private UUID player_uuid;
    private int state;
    private UUID group;
    private int formation;
    private boolean ranks;

    public MessageMovement() {
    }

    public MessageMovement(UUID player_uuid, int state, UUID group, int formation, boolean tight, boolean ranks) {
        this.player_uuid = player_uuid;
        this.state = state;
        this.group = group;
        this.formation = formation;
        this.ranks = ranks;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        for (AbstractRecruitEntity r : company(context.getSender(), player_uuid, group)) {
            r.setFollowState(state);
            if (state == 2) r.setHoldPos(r.m_20182_());
            if (state == 4) r.setHoldPos(context.getSender().m_20182_());
            r.setShouldHoldPos(state == 2 || state == 3 || state == 4);
            r.isInFormation = formation > 0;
            r.holdFormation = ranks;
        }
    }
}
