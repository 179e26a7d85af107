// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageShields (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraftforge.network.NetworkEvent;

/** The sender's company raises or lowers its shields. */
public class MessageShields extends RecruitMessage<MessageShields> {

    private UUID player;
    private UUID group;
    private boolean shields;

    public MessageShields() {
    }

    public MessageShields(UUID player, UUID group, boolean shields) {
        this.player = player;
        this.group = group;
        this.shields = shields;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        for (AbstractRecruitEntity r : company(context.getSender(), player, group)) {
            r.setShouldBlock(shields);
        }
    }
}
