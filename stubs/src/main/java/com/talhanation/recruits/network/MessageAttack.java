// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageAttack (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import net.minecraftforge.network.NetworkEvent;

/** The sender orders his company to attack what he looks at; aiming at it is not modelled, so the order changes nothing. */
public class MessageAttack extends RecruitMessage<MessageAttack> {

    private UUID playerUuid;

    public MessageAttack() {
    }

    public MessageAttack(UUID playerUuid, UUID group) {
        this.playerUuid = playerUuid;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
    }
}
