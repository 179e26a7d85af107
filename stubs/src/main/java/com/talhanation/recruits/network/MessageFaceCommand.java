// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageFaceCommand (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraftforge.network.NetworkEvent;

/** The sender's company turns to face the way he faces, in formation. */
public class MessageFaceCommand extends RecruitMessage<MessageFaceCommand> {

    private UUID player_uuid;
    private UUID group;
    private int formation;
    private boolean ranks;

    public MessageFaceCommand() {
    }

    public MessageFaceCommand(UUID player_uuid, UUID group, int formation, boolean tight, boolean ranks) {
        this.player_uuid = player_uuid;
        this.group = group;
        this.formation = formation;
        this.ranks = ranks;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        for (AbstractRecruitEntity r : company(context.getSender(), player_uuid, group)) {
            r.m_146922_(context.getSender().m_146908_());
            r.isInFormation = formation > 0;
            r.holdFormation = ranks;
        }
    }
}
