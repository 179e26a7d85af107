// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageStrategicFire (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.IStrategicFire;

import net.minecraftforge.network.NetworkEvent;

/** The sender's shooters start or stop shooting at their laid spot. */
public class MessageStrategicFire extends RecruitMessage<MessageStrategicFire> {

    private UUID player;
    private UUID group;
    private boolean should;

    public MessageStrategicFire() {
    }

    public MessageStrategicFire(UUID player, UUID group, boolean should) {
        this.player = player;
        this.group = group;
        this.should = should;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        for (AbstractRecruitEntity r : company(context.getSender(), player, group)) {
            if (r instanceof IStrategicFire s) s.setShouldStrategicFire(should);
        }
    }
}
