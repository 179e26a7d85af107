// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageProtectEntity (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraftforge.network.NetworkEvent;

/** The sender's company guards an entity. */
public class MessageProtectEntity extends RecruitMessage<MessageProtectEntity> {

    private UUID uuid;
    private UUID target;
    private UUID group;

    public MessageProtectEntity() {
    }

    public MessageProtectEntity(UUID uuid, UUID target, UUID group) {
        this.uuid = uuid;
        this.target = target;
        this.group = group;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        for (AbstractRecruitEntity r : company(context.getSender(), uuid, group)) {
            r.shouldProtect(true, target);
            r.setFollowState(5);
        }
    }
}
