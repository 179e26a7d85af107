// Stand-in for the Siege Machine Compat mod: com.siegemachinecompat.ai.RecruitOperateAnyRangedMachineGoal (only what Draroza calls).
package com.siegemachinecompat.ai;

import com.talhanation.recruits.entities.BowmanEntity;

import net.minecraft.util.Mth;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import ru.magistu.siegemachines.api.enitity.Shootable;
import ru.magistu.siegemachines.api.enitity.Useable;
import ru.magistu.siegemachines.entity.machine.Machine;
import ru.magistu.siegemachines.entity.machine.ShootingMachine;
import ru.magistu.siegemachines.util.CartesianGeometry;

/**
 * A bowman riding a ranged machine works it: each tick he loads it from his pack, lays it on his target's point (from
 * its turret pivot: straight without gravity, else on the flatter arc at its projectile's speed) and, once it bears
 * there, loaded and ready, fires it.
 */
public class RecruitOperateAnyRangedMachineGoal extends Goal {

    private final BowmanEntity bowman;
    private Shootable shootable;

    public RecruitOperateAnyRangedMachineGoal(BowmanEntity bowman) {
        this.bowman = bowman;
    }

    /** canUse: he rides a machine that shoots. */
    @Override
    public boolean m_8036_() {
        shootable = bowman.m_20202_() instanceof Shootable s && s.getUsage() == Useable.UsageType.SHOOT ? s : null;
        return shootable != null;
    }

    /** tick: load the machine from his pack when it is empty, lay it on the point, body and turret, and fire it when it bears, loaded and ready. */
    @Override
    public void m_8037_() {
        if (!shootable.hasAmmo() && shootable instanceof ShootingMachine m) load(m);
        Vec3 at = getTargetPos();
        if (at == null) return;
        LivingEntity machine = shootable.asLivingEntity();
        float yaw = (float) Math.toDegrees(Math.atan2(machine.m_20185_() - at.f_82479_, at.f_82481_ - machine.m_20189_()));
        Vec3 pivot = machine.m_20182_().m_82549_(CartesianGeometry.applyRotations(shootable.getMachineType().turretpivot, 0.0, yaw));
        double dx = at.f_82479_ - pivot.f_82479_, dy = at.f_82480_ - pivot.f_82480_, dz = at.f_82481_ - pivot.f_82481_;
        double range = Math.sqrt(dx * dx + dz * dz), v2 = shootable.getProjectileInitSpeed() * shootable.getProjectileInitSpeed();
        double g = shootable.getProjectileBuilder().gravity;
        double disc = v2 * v2 - g * (g * range * range + 2.0 * dy * v2);
        // Straight at it without gravity, else on the flatter arc that reaches it (45 degrees when none does).
        float pitch = (float) -Math.toDegrees(g <= 0.0 ? Math.atan2(dy, range) : disc < 0.0 ? Math.PI / 4 : Math.atan2(v2 - Math.sqrt(disc), g * range));
        shootable.setYawDest(yaw);
        shootable.setTurretRotationsDest(pitch, Mth.m_14177_(yaw - machine.m_146908_()));
        boolean bears = !(shootable instanceof Machine m) || m.onDestination();
        if (bears && shootable.hasAmmo() && shootable.getDelayTicks() <= 0 && shootable.getUseTicks() <= 0) shootable.use(bowman);
    }

    /** One shot the machine takes, from his pack (slots 6-14) into its inventory. */
    private void load(ShootingMachine m) {
        SimpleContainer pack = bowman.getInventory();
        for (int i = 6; i < pack.m_6643_(); i++) {
            if (m.isValidAmmo(pack.m_8020_(i))) {
                m.inventory.m_19173_(pack.m_8020_(i).m_41620_(1));
                return;
            }
        }
    }

    /** The point to aim at: his living target's position, or null. */
    public Vec3 getTargetPos() {
        LivingEntity target = bowman.m_5448_();
        return target != null && target.m_6084_() ? target.m_20182_() : null;
    }
}
