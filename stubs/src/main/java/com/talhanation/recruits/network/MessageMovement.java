// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageMovement (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraftforge.network.NetworkEvent;

/**
 * The sender gives his company a follow state: 2 holds where each stands, 4 holds at the sender; 6 (go there) holds
 * the block the sender looks at within 200, 7 (advance) and 8 (fall back) a spot ten blocks the way he faces or back,
 * each as a hold position (3) the men walk to. A pending mount order ends.
 */
public class MessageMovement extends RecruitMessage<MessageMovement> {

    private UUID player_uuid;
    private int state;
    private UUID group;
    private int formation;
    private boolean ranks;

    public MessageMovement() {
    }

    public MessageMovement(UUID player_uuid, int state, UUID group, int formation, boolean tight, boolean ranks) {
        this.player_uuid = player_uuid;
        this.state = state;
        this.group = group;
        this.formation = formation;
        this.ranks = ranks;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        net.minecraft.server.level.ServerPlayer sender = context.getSender();
        if (sender == null) return;
        net.minecraft.world.phys.HitResult hit = state == 6 ? sender.m_19907_(200.0, 1.0F, true) : null;
        if (state == 6 && hit.m_6662_() != net.minecraft.world.phys.HitResult.Type.BLOCK) return;
        double yaw = Math.toRadians(sender.m_146908_()), ahead = state == 7 ? 10.0 : -10.0;
        for (AbstractRecruitEntity r : company(sender, player_uuid, group)) {
            r.setFollowState(state >= 6 ? 3 : state);
            r.setShouldMount(false);
            if (state == 2) r.setHoldPos(r.m_20182_());
            if (state == 4) r.setHoldPos(sender.m_20182_());
            if (state == 6) r.setHoldPos(net.minecraft.world.phys.Vec3.m_82512_(((net.minecraft.world.phys.BlockHitResult) hit).m_82425_().m_7494_()));
            if (state == 7 || state == 8) r.setHoldPos(r.m_20182_().m_82520_(-Math.sin(yaw) * ahead, 0.0, Math.cos(yaw) * ahead));
            r.setShouldHoldPos(state >= 2 && state != 5);
            r.isInFormation = formation > 0;
            r.holdFormation = ranks;
        }
    }
}
