// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageFaceCommand (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import de.maxhenkel.recruits.corelib.net.Message;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** The sender's company turns to face the way he faces, in formation. */
public class MessageFaceCommand implements Message<MessageFaceCommand> {

    private UUID player_uuid;
    private UUID group;
    private int formation;
    private boolean tight;
    private boolean ranks;

    public MessageFaceCommand() {
    }

    public MessageFaceCommand(UUID player_uuid, UUID group, int formation, boolean tight, boolean ranks) {
        this.player_uuid = player_uuid;
        this.group = group;
        this.formation = formation;
        this.tight = tight;
        this.ranks = ranks;
    }

    @Override
    public MessageFaceCommand fromBytes(FriendlyByteBuf buf) {
        this.player_uuid = buf.m_130259_();
        this.group = buf.m_130259_();
        this.formation = buf.readInt();
        this.tight = buf.readBoolean();
        this.ranks = buf.readBoolean();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(player_uuid);
        buf.m_130077_(group);
        buf.writeInt(formation);
        buf.writeBoolean(tight);
        buf.writeBoolean(ranks);
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        for (AbstractRecruitEntity r : Recruits.company(context.getSender(), player_uuid, group)) {
            r.m_146922_(context.getSender().m_146908_());
            r.isInFormation = formation > 0;
            r.holdFormation = ranks;
        }
    }
}
