// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageFollowGui (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraftforge.network.NetworkEvent;

/**
 * The sender sets one recruit's follow state; a pending mount order ends. Hold (2) stops him where he stands and
 * holds there, come to me (4) holds where the sender stands.
 */
public class MessageFollowGui extends RecruitMessage<MessageFollowGui> {

    private int state;
    private UUID uuid;

    public MessageFollowGui() {
    }

    public MessageFollowGui(int state, UUID uuid) {
        this.state = state;
        this.uuid = uuid;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        AbstractRecruitEntity r = recruit(context.getSender(), uuid);
        if (r == null) return;
        r.setFollowState(state);
        r.setShouldMount(false);
        if (state == 2) r.m_21573_().m_26573_();
        if (state == 2 || state == 4) {
            r.setHoldPos((state == 2 ? r : context.getSender()).m_20182_());
            r.setShouldHoldPos(true);
        }
    }
}
