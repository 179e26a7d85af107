// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageUpkeepPos (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.core.BlockPos;
import net.minecraftforge.network.NetworkEvent;

/** The sender's company takes its upkeep from the store at a block. */
public class MessageUpkeepPos extends RecruitMessage<MessageUpkeepPos> {

    private UUID player;
    private UUID group;
    private BlockPos pos;

    public MessageUpkeepPos() {
    }

    public MessageUpkeepPos(UUID player, UUID group, BlockPos pos) {
        this.player = player;
        this.group = group;
        this.pos = pos;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        for (AbstractRecruitEntity r : company(context.getSender(), player, group)) {
            r.setUpkeepPos(pos);
        }
    }
}
