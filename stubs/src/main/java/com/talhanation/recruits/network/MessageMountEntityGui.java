// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageMountEntityGui (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraftforge.network.NetworkEvent;

/** One recruit mounts up (or goes back to his mount). */
public class MessageMountEntityGui extends RecruitMessage<MessageMountEntityGui> {

    private UUID recruit;

    public MessageMountEntityGui() {
    }

    public MessageMountEntityGui(UUID recruit, boolean back) {
        this.recruit = recruit;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        AbstractRecruitEntity r = recruit(context.getSender(), recruit);
        if (r == null) return;
        r.setShouldMount(true);
    }
}
