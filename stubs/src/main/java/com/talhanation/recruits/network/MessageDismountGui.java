// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageDismountGui (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraftforge.network.NetworkEvent;

/** One recruit gets down from what he rides. */
public class MessageDismountGui extends RecruitMessage<MessageDismountGui> {

    private UUID uuid;

    public MessageDismountGui() {
    }

    public MessageDismountGui(UUID player, UUID uuid) {
        this.uuid = uuid;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        AbstractRecruitEntity r = recruit(context.getSender(), uuid);
        if (r == null) return;
        r.setShouldMount(false);
        r.m_8127_();
    }
}
