// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageListen (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraftforge.network.NetworkEvent;

/** The sender sets whether one recruit listens to orders. */
public class MessageListen extends RecruitMessage<MessageListen> {

    private boolean bool;
    private UUID uuid;

    public MessageListen() {
    }

    public MessageListen(boolean bool, UUID uuid) {
        this.bool = bool;
        this.uuid = uuid;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        AbstractRecruitEntity r = recruit(context.getSender(), uuid);
        if (r == null) return;
        r.setListen(bool);
    }
}
