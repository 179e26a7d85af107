// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageSaveFormationFollowMovement (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.List;
import java.util.UUID;

import com.talhanation.recruits.CommandEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsGroup;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.network.NetworkEvent;

/**
 * The sender's command screen remembers his active companies and their formation; the men of each company named
 * follow him (state 1, no hold position, a pending mount order ended), in formation when the shape is one.
 */
public class MessageSaveFormationFollowMovement extends RecruitMessage<MessageSaveFormationFollowMovement> {

    private UUID player_uuid;
    private CompoundTag groups;
    private int formation;

    public MessageSaveFormationFollowMovement() {
    }

    public MessageSaveFormationFollowMovement(UUID player_uuid, List<UUID> groups, int formation) {
        this.player_uuid = player_uuid;
        this.groups = RecruitsGroup.uuidListToNbt(groups);
        this.formation = formation;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        if (context.getSender() == null) return;
        List<UUID> named = RecruitsGroup.uuidListFromNbt(groups);
        CommandEvents.saveUUIDList(context.getSender(), "ActiveGroups", named);
        CommandEvents.saveFormation(context.getSender(), formation);
        for (UUID group : named) {
            for (AbstractRecruitEntity r : company(context.getSender(), player_uuid, group)) {
                r.setFollowState(1);
                r.setShouldMount(false);
                r.setShouldHoldPos(false);
                r.isInFormation = formation > 0;
            }
        }
    }
}
