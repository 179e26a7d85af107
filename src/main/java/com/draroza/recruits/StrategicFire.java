package com.draroza.recruits;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Where a commander points: the block in the player's line of sight, as recruits' strategic fire aims. */
public final class StrategicFire {

    /** How far {@link #aim} looks. */
    private static final double AIM_RANGE = 300.0;

    private StrategicFire() {}

    /** The block the player looks at within {@code range} blocks; null when the ray meets none. */
    public static BlockPos lookBlock(ServerPlayer p, double range) {
        BlockHitResult hit = clip(p, range);
        return hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82425_() : null;
    }

    /** The point the player aims at; null when the ray meets no block. */
    public static Vec3 aim(ServerPlayer p) {
        BlockHitResult hit = clip(p, AIM_RANGE);
        return hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_() : null;
    }

    private static BlockHitResult clip(ServerPlayer p, double range) {
        Vec3 eye = p.m_146892_();
        Vec3 to = eye.m_82549_(p.m_20252_(1.0F).m_82490_(range));
        return p.m_9236_().m_45547_(new ClipContext(eye, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, p));
    }
}
