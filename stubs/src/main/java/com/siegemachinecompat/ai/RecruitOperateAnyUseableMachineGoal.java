// Stand-in for the Siege Machine Compat mod: com.siegemachinecompat.ai.RecruitOperateAnyUseableMachineGoal (only what Draroza calls).
package com.siegemachinecompat.ai;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import ru.magistu.siegemachines.api.enitity.Useable;

/** A recruit riding a ram works it: each tick he drives it toward his ram target and, once in reach of it, swings it. */
public class RecruitOperateAnyUseableMachineGoal extends Goal {

    /** How near the target block's middle the ram's middle comes to swing, and its pace, blocks (a tick). */
    private static final double REACH = 2.0, PACE = 0.1;

    private final AbstractRecruitEntity recruit;
    private Useable useable;

    public RecruitOperateAnyUseableMachineGoal(AbstractRecruitEntity recruit) {
        this.recruit = recruit;
    }

    /** canUse: he rides a ram. */
    @Override
    public boolean m_8036_() {
        useable = recruit.m_20202_() instanceof Useable u && u.getUsage() == Useable.UsageType.RAM ? u : null;
        return useable != null;
    }

    @Override
    public void m_8037_() {
        tickRam();
    }

    /** With a ram target: turn the ram toward it and drive it there, or, in reach, swing it. */
    private void tickRam() {
        BlockPos to = SiegeMachineTargets.getRamTarget(recruit.m_20148_());
        Entity ram = recruit.m_20202_();
        if (to == null || ram == null) return;
        double dx = to.m_123341_() + 0.5 - ram.m_20185_(), dz = to.m_123343_() + 0.5 - ram.m_20189_();
        double d = Math.hypot(dx, dz);
        useable.setYawDest((float) Math.toDegrees(Math.atan2(-dx, dz)));
        if (d > REACH) {
            // A hair past the reach, so that it arrives in reach.
            double step = Math.min(PACE, d - REACH + 1.0E-3);
            ram.m_6478_(MoverType.SELF, new Vec3(dx / d * step, -0.08, dz / d * step));
        } else {
            useable.use(recruit);
        }
    }
}
