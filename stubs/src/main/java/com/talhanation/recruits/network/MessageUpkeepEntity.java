// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageUpkeepEntity (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.Optional;
import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraftforge.network.NetworkEvent;

/** The sender's company takes its upkeep from an entity (a cart, a chest boat...). */
public class MessageUpkeepEntity extends RecruitMessage<MessageUpkeepEntity> {

    private UUID player_uuid;
    private UUID target;
    private UUID group;

    public MessageUpkeepEntity() {
    }

    public MessageUpkeepEntity(UUID player_uuid, UUID target, UUID group) {
        this.player_uuid = player_uuid;
        this.target = target;
        this.group = group;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        for (AbstractRecruitEntity r : company(context.getSender(), player_uuid, group)) {
            r.setUpkeepUUID(Optional.of(target));
        }
    }
}
