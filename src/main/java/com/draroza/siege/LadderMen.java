package com.draroza.siege;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import ru.magistu.siegemachines.entity.machine.LadderSeat;
import ru.magistu.siegemachines.entity.machine.SiegeLadder;

/**
 * Men on a siege ladder outside any assault or ladder job: they climb, and a man who reaches the
 * top steps off onto the nearest footing and is handed on. {@link Escalade} climbs the jobs' men.
 */
public final class LadderMen {

    /** Seat height gained per tick, as in {@link Escalade#climbTick}: some fifty ticks from foot to top. */
    private static final float CLIMB = 0.02f;

    private LadderMen() {}

    public static void tick(ServerLevel l, SiegeLadder ladder, Set<UUID> skip,
                            BiConsumer<AbstractRecruitEntity, BlockPos> onTop) {
        if (!ladder.m_6084_()) return;
        for (LadderSeat seat : ladder.seats) {
            if (!(seat.m_146895_() instanceof AbstractRecruitEntity man) || !man.m_6084_()
                    || skip.contains(man.m_20148_())) continue;
            if (seat.getHighness() < 1.0f) {
                seat.setHighness(Math.min(1.0f, seat.getHighness() + CLIMB));
                continue;
            }
            BlockPos onto = footing(l, seat.m_20182_());
            // With nowhere to stand he stays at the top of the ladder.
            if (onto == null) continue;
            man.m_8127_();
            man.m_6021_(onto.m_123341_() + 0.5, onto.m_123342_(), onto.m_123343_() + 0.5);
            onTop.accept(man, onto);
        }
    }

    /** The standable cell nearest {@code at}, in the five by five around it, one below to one above. */
    private static BlockPos footing(ServerLevel l, Vec3 at) {
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        int sx = (int) Math.floor(at.f_82479_), sy = (int) Math.floor(at.f_82480_), sz = (int) Math.floor(at.f_82481_);
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) for (int y = sy - 1; y <= sy + 1; y++) {
            int x = sx + dx, z = sz + dz;
            if (!Survey.standable(l, x, y, z)) continue;
            double dd = (x + 0.5 - at.f_82479_) * (x + 0.5 - at.f_82479_) + (y - at.f_82480_) * (y - at.f_82480_)
                    + (z + 0.5 - at.f_82481_) * (z + 0.5 - at.f_82481_);
            if (dd < bestD) { bestD = dd; best = new BlockPos(x, y, z); }
        }
        return best;
    }
}
