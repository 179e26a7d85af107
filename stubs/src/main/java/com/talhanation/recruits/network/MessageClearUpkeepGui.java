// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageClearUpkeepGui (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraftforge.network.NetworkEvent;

/** One recruit forgets his upkeep store. */
public class MessageClearUpkeepGui extends RecruitMessage<MessageClearUpkeepGui> {

    private UUID uuid;

    public MessageClearUpkeepGui() {
    }

    public MessageClearUpkeepGui(UUID uuid) {
        this.uuid = uuid;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        AbstractRecruitEntity r = recruit(context.getSender(), uuid);
        if (r == null) return;
        r.clearUpkeepPos();
        r.clearUpkeepEntity();
    }
}
