// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageMountEntity (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

/**
 * The sender's company mounts up: the entity he looks at when it has a free seat, each man in turn; the others go to
 * it and wait for a free seat.
 */
public class MessageMountEntity extends RecruitMessage<MessageMountEntity> {

    private UUID uuid;
    private UUID target;
    private UUID group;

    public MessageMountEntity() {
    }

    public MessageMountEntity(UUID uuid, UUID target, UUID group) {
        this.uuid = uuid;
        this.target = target;
        this.group = group;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        Entity mount = target == null ? null : ((ServerLevel) context.getSender().m_9236_()).m_8791_(target);
        for (AbstractRecruitEntity r : company(context.getSender(), uuid, group)) {
            r.setShouldMount(true);
            if (mount != null) r.setMountUUID(mount.m_20148_());
            if (mount != null && !mount.m_20160_()) r.m_7998_(mount, true);
        }
    }
}
