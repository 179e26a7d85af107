// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageRangedFire (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import com.talhanation.recruits.CommandEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraftforge.network.NetworkEvent;

/** The sender's company shoots at will, or holds its shots. */
public class MessageRangedFire extends RecruitMessage<MessageRangedFire> {

    private UUID player;
    private UUID group;
    private boolean should;

    public MessageRangedFire() {
    }

    public MessageRangedFire(UUID player, UUID group, boolean should) {
        this.player = player;
        this.group = group;
        this.should = should;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        for (AbstractRecruitEntity r : company(context.getSender(), player, group)) {
            CommandEvents.onRangedFireCommand(context.getSender(), player, r, group, should);
        }
    }
}
