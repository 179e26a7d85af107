package com.draroza.recruits;

import com.siegemachinecompat.ai.SiegeMachineTargets;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.BowmanEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import ru.magistu.siegemachines.api.enitity.Shootable;

/**
 * Remembers where a recruit-crewed engine fired from and, while its bowman crew is not fighting, walks
 * the engine back there a small step per tick.
 *
 * <p>The place is forgotten when a player fires the engine, when it is too old, too far or too high
 * above, when the engine is being hauled, or when it stays stuck.
 */
public final class GunDrill {

    /**
     * Static helpers only; no instances.
     */
    private GunDrill() {
    }

    private static final String HOME = "wsHome";

    /** How long a firing place is kept after the last shot, ticks. */
    private static final long KEEP_TICKS = 20 * 60;

    /** Distance moved per tick, blocks. */
    private static final double STEP = 0.06;

    /** Beyond this horizontal distance the firing place is forgotten. */
    private static final double TOO_FAR = 8.0;

    /** Step height used while walking back. */
    private static final float CLIMB = 1.0F;

    /** Records the firing place when a recruit fires the engine; a player firing it clears the place. */
    public static void fired(Entity engine) {
        // Only the server records firing places.
        if (engine.m_9236_().f_46443_) return;
        LivingEntity who = engine instanceof LivingEntity le ? le.m_6688_() : null;
        CompoundTag d = engine.getPersistentData();
        if (!(who instanceof AbstractRecruitEntity)) {
            // A player firing the engine clears the place. Any other non-recruit shooter leaves it
            // untouched.
            if (who instanceof Player) d.m_128473_(HOME);
            return;
        }
        long now = engine.m_9236_().m_46467_();
        CompoundTag h = d.m_128469_(HOME);
        // 10 is the NBT compound type. A shot within KEEP_TICKS (1200) keeps the original spot and
        // refreshes only its time, so the home does not drift with each shot.
        if (!d.m_128425_(HOME, 10) || now - h.m_128454_("t") > KEEP_TICKS) {
            h = new CompoundTag(); // a new firing place
            h.m_128347_("x", engine.m_20185_());
            h.m_128347_("y", engine.m_20186_());
            h.m_128347_("z", engine.m_20189_());
        }
        h.m_128356_("t", now);
        // Each recruit shot resets the stuck count.
        h.m_128405_("stuck", 0);
        d.m_128365_(HOME, h);
    }

    /** Take one step back toward where the engine fired from. */
    public static void runUp(BowmanEntity bowman, Shootable driven) {
        if (bowman == null || driven == null) return;
        Entity engine = driven.asLivingEntity();
        if (engine.m_9236_().f_46443_ || driven.isStationary()) return;
        CompoundTag d = engine.getPersistentData();
        if (!d.m_128425_(HOME, 10)) return; // no firing place recorded
        CompoundTag h = d.m_128469_(HOME);
        if (engine.m_9236_().m_46467_() - h.m_128454_("t") > KEEP_TICKS) { d.m_128473_(HOME); return; }
        if (hauling(bowman)) { d.m_128473_(HOME); return; } // being hauled elsewhere

        // Leave an engine that is already moving alone.
        Vec3 v = engine.m_20184_();
        // Skips when horizontal speed exceeds 0.02 blocks per tick (0.0004 squared).
        if (v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_ > 0.0004) return;

        double dx = h.m_128459_("x") - engine.m_20185_();
        double dz = h.m_128459_("z") - engine.m_20189_();
        double d2 = dx * dx + dz * dz;
        // Within 0.2 blocks (0.04 squared) the engine is home.
        if (d2 < 0.04) return; // close enough
        // Forgets the place beyond 8 blocks horizontally, or when it lies more than 1.1 blocks
        // above the engine.
        if (d2 > TOO_FAR * TOO_FAR || h.m_128459_("y") - engine.m_20186_() > 1.1) { d.m_128473_(HOME); return; }

        if (!standing(engine)) return; // only move while on the ground

        // One step, with a raised step height so it can climb single blocks.
        double dist = Math.sqrt(d2);
        // The last step is shortened to the remaining distance so it never overshoots. For
        // example, 0.05 blocks left gives a 0.05 step.
        double step = Math.min(STEP, dist);
        Vec3 before = engine.m_20182_();
        float stepUp = engine.m_274421_();
        engine.m_274367_(Math.max(stepUp, CLIMB));
        try {
            // The small downward part keeps the engine pressed onto the ground while it moves.
            engine.m_6478_(MoverType.SELF, new Vec3(dx / dist * step, -0.08, dz / dist * step));
        } finally {
            // Restores the original step height even if the move throws.
            engine.m_274367_(stepUp);
        }

        double mx = engine.m_20185_() - before.f_82479_, mz = engine.m_20189_() - before.f_82481_;
        // Movement under 0.001 blocks counts as blocked.
        if (mx * mx + mz * mz < 1.0E-6) {
            // Blocked: after more than 20 stuck steps the firing place is forgotten.
            int stuck = h.m_128451_("stuck") + 1;
            // The 21st blocked step forgets the place.
            if (stuck > 20) d.m_128473_(HOME); else h.m_128405_("stuck", stuck);
        }
    }

    /** Whether the engine rests on something just below it. */
    private static boolean standing(Entity engine) {
        return !engine.m_9236_().m_45756_(engine, engine.m_20191_().m_82386_(0, -0.1, 0));
    }

    /** Whether the siege machine compat mod has a ranged target for this bowman; false if it cannot be asked. */
    private static boolean hauling(BowmanEntity b) {
        try {
            return SiegeMachineTargets.getRangedTarget(b.m_20148_()) != null;
        } catch (Throwable t) {
            // Any failure, such as the compat mod being absent, counts as not hauling, so walking
            // back still runs.
            return false;
        }
    }
}
