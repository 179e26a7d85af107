// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageAttack (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/** The sender orders his company to attack what he looks at: the living thing nearest along his look becomes their target. */
public class MessageAttack extends RecruitMessage<MessageAttack> {

    /** How far (blocks) along his look the thing may be. */
    private static final double LOOK = 100.0;

    private UUID playerUuid;
    private UUID group;

    public MessageAttack() {
    }

    public MessageAttack(UUID playerUuid, UUID group) {
        this.playerUuid = playerUuid;
        this.group = group;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        ServerPlayer sender = context.getSender();
        LivingEntity target = sender == null ? null : looked(sender);
        if (target == null) return;
        for (AbstractRecruitEntity r : company(sender, playerUuid, group)) {
            if (r != target) r.m_6710_(target);
        }
    }

    /** The living thing whose box his look passes through first, short of the block it meets; null for none. */
    private static LivingEntity looked(ServerPlayer sender) {
        Vec3 eye = sender.m_146892_(), end = sender.m_19907_(LOOK, 1.0F, false).m_82450_();
        LivingEntity best = null;
        double bestSq = Double.MAX_VALUE;
        for (Entity e : sender.m_9236_().m_6249_(sender, new AABB(eye, end).m_82400_(1.0), e -> e instanceof LivingEntity l && l.m_6084_())) {
            Vec3 at = e.m_20191_().m_82371_(eye, end).orElse(null);
            if (at != null && eye.m_82557_(at) < bestSq) {
                bestSq = eye.m_82557_(at);
                best = (LivingEntity) e;
            }
        }
        return best;
    }
}
