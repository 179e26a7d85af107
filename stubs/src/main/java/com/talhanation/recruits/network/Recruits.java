// Stand-in for the Recruits mod: the recruit lookups its network messages share (no class of that name in Recruits).
package com.talhanation.recruits.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Finds the recruits a message names, in the sender's level. */
final class Recruits {

    /** How far (blocks) an order reaches. */
    private static final double REACH = 100.0;

    private Recruits() {
    }

    /** The living recruits of {@code owner}'s company {@code group} within reach of the sender that take his orders. */
    static List<AbstractRecruitEntity> company(ServerPlayer sender, UUID owner, UUID group) {
        List<AbstractRecruitEntity> out = new ArrayList<>();
        if (sender == null) return out;
        for (Entity e : sender.m_9236_().m_8583_()) {
            if (e instanceof AbstractRecruitEntity r && r.m_6084_() && r.m_20280_(sender) <= REACH * REACH
                    && r.isEffectedByCommand(owner, group)) {
                out.add(r);
            }
        }
        return out;
    }

    /** The recruit with this UUID in the sender's level, or null. */
    static AbstractRecruitEntity recruit(ServerPlayer sender, UUID id) {
        if (sender == null || id == null) return null;
        return ((ServerLevel) sender.m_9236_()).m_8791_(id) instanceof AbstractRecruitEntity r ? r : null;
    }

    static void writePos(FriendlyByteBuf buf, BlockPos pos) {
        buf.writeLong(pos.m_121878_());
    }

    static BlockPos readPos(FriendlyByteBuf buf) {
        return BlockPos.m_122022_(buf.readLong());
    }
}
