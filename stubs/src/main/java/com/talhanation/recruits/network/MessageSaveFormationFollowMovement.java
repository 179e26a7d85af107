// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageSaveFormationFollowMovement (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.List;
import java.util.UUID;

import com.talhanation.recruits.CommandEvents;
import com.talhanation.recruits.world.RecruitsGroup;
import de.maxhenkel.recruits.corelib.net.Message;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** The sender's command screen remembers his active companies and their formation. */
public class MessageSaveFormationFollowMovement implements Message<MessageSaveFormationFollowMovement> {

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
    public MessageSaveFormationFollowMovement fromBytes(FriendlyByteBuf buf) {
        this.player_uuid = buf.m_130259_();
        this.groups = buf.m_130260_();
        this.formation = buf.readInt();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(player_uuid);
        buf.m_130079_(groups);
        buf.writeInt(formation);
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        if (context.getSender() == null) return;
        CommandEvents.saveUUIDList(context.getSender(), "ActiveGroups", RecruitsGroup.uuidListFromNbt(groups));
        CommandEvents.saveFormation(context.getSender(), formation);
    }
}
