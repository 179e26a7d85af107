// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageClearTargetGui (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraftforge.network.NetworkEvent;

/** One recruit drops his target. */
public class MessageClearTargetGui extends RecruitMessage<MessageClearTargetGui> {

    private UUID recruit;

    public MessageClearTargetGui() {
    }

    public MessageClearTargetGui(UUID player, UUID recruit) {
        this.recruit = recruit;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        AbstractRecruitEntity r = recruit(context.getSender(), recruit);
        if (r == null) return;
        r.clearTarget();
    }
}
