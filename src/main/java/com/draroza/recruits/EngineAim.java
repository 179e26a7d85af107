package com.draroza.recruits;

import com.talhanation.recruits.entities.BowmanEntity;
import com.draroza.command.Orders;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import ru.magistu.siegemachines.api.enitity.Shootable;
import ru.magistu.siegemachines.entity.machine.MachineType;
import ru.magistu.siegemachines.util.CartesianGeometry;

/**
 * Where a siege engine worked by a recruit aims.
 *
 * <ul>
 *   <li>a strategic fire position under an automatic {@link Orders} order wins;</li>
 *   <li>otherwise a {@link #lay(Entity, UUID, BlockPos) spot the engine was laid on} by the crew's owner;</li>
 *   <li>otherwise any strategic fire position;</li>
 *   <li>otherwise the crewman's current target, led by the projectile's flight time, if the engine can
 *       bear on it.</li>
 * </ul>
 */
public final class EngineAim {

    /**
     * Static helpers only; no instances.
     */
    private EngineAim() {
    }

    /** Minimum horizontal firing range in blocks. */
    private static final double MIN_RANGE = 6.0;

    /** Slack when testing the barrel's pitch limits, degrees. */
    private static final float SLACK = 1.0F;

    /** Persistent data key: the laid spot and who laid it ({@code by}). */
    private static final String LAY = "wsLay";

    /**
     * The point a crew manning this engine will aim at this tick, or {@code null} for none.
     */
    public static Vec3 targetFor(BowmanEntity bowman, Shootable driven) {
        if (bowman == null || driven == null) return null;
        // Counts as a manual position only when strategic fire is on and a position is actually
        // set.
        boolean manual = bowman.getShouldStrategicFire() && bowman.StrategicFirePos() != null;
        // An automatic order outranks everything, including a spot laid by the owner.
        if (manual && Orders.automatic(bowman)) return bowman.StrategicFirePos().m_252807_();

        // A spot laid by the crew's owner stands until it is freed.
        BlockPos laid = laid(driven.asLivingEntity(), bowman.getOwnerUUID());
        // A lay only counts when it was made by this bowman's own owner; another owner's lay is
        // skipped here but left in place.
        if (laid != null) return laid.m_252807_();

        // A strategic fire position without an automatic order yields to the lay above.
        if (manual) return bowman.StrategicFirePos().m_252807_();

        LivingEntity melee = bowman.m_5448_();
        if (melee != null && melee.m_6084_()) {
            Vec3 aim = lead(driven, melee);
            // If the led point is out of reach, the crew gets no aim at all rather than the unled
            // target position.
            return canBear(driven, aim) ? aim : null; // an unreachable target gives no aim
        }
        return null;
    }

    /**
     * A point a quarter up the target's height, advanced by its motion over the projectile's flight time.
     */
    private static Vec3 lead(Shootable driven, LivingEntity target) {
        Vec3 muzzle = driven.asLivingEntity().m_20182_();
        Vec3 aim = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.25F, 0.0);
        double dx = aim.f_82479_ - muzzle.f_82479_;
        double dz = aim.f_82481_ - muzzle.f_82481_;
        // The speed floor of 0.1 keeps the division below finite when the engine reports zero or
        // negative speed.
        float speed = Math.max(0.1F, driven.getProjectileInitSpeed());
        // Flight time is horizontal distance over launch speed. For example, 20 blocks at speed 2
        // gives 10 ticks, so the aim moves ten ticks of the target's motion ahead.
        double flightTicks = Math.sqrt(dx * dx + dz * dz) / speed;
        return aim.m_82549_(target.m_20184_().m_82490_(flightTicks));
    }

    /** Whether this engine can bring its barrel onto this point. */
    public static boolean canBear(Shootable driven, Vec3 target) {
        // True also when the engine's type cannot be read, because whyNot then returns null.
        return whyNot(driven, target) == null;
    }

    /**
     * Why this engine cannot reach this point, as a short reason — or {@code null} when it can.
     */
    public static String whyNot(Shootable driven, Vec3 target) {
        final MachineType type;
        try {
            type = driven.getMachineType();
        } catch (Throwable t) {
            return null; // an engine whose type cannot be read is not refused
        }
        Vec3 muzzle = driven.asLivingEntity().m_20182_();

        // Too close, by horizontal distance.
        double dx = target.f_82479_ - muzzle.f_82479_;
        double dz = target.f_82481_ - muzzle.f_82481_;
        // Compared squared, so with MIN_RANGE 6 anything nearer than 36 in squared horizontal
        // distance is refused.
        if (dx * dx + dz * dz < MIN_RANGE * MIN_RANGE) return "too close";

        // Bearing to the target as a Minecraft yaw, degrees.
        float bearing = (float) (Mth.m_14136_(dz, dx) * 180.0 / Math.PI - 90.0);
        // A null elevation means no trajectory at this speed and gravity reaches the point.
        Float pitch = elevation(driven, type, target, muzzle, bearing);
        if (pitch == null) return "out of its range";

        // An elevation outside the barrel's pitch limits, bar the slack, is out of reach.
        if (pitch < type.turretminpitch - SLACK) return "too close or too far below: its barrel cannot drop that low";
        if (pitch > type.turretmaxpitch + SLACK) return "too far or too high: its barrel cannot rise that high";
        return null;
    }

    /**
     * The elevation needed to hit the target, degrees, or {@code null} when out of range. Without gravity
     * it is the straight line's angle.
     */
    private static Float elevation(Shootable driven, MachineType type, Vec3 target, Vec3 muzzle, float bearing) {
        // Distances are measured from the turret pivot, placed by rotating the type's pivot offset
        // to the bearing, not from the entity position.
        Vec3 pivot = muzzle.m_82549_(CartesianGeometry.applyRotations(type.turretpivot, 0.0, bearing));
        float dx = (float) (target.f_82479_ - pivot.f_82479_);
        float dy = (float) (target.f_82480_ - pivot.f_82480_);
        float dz = (float) (target.f_82481_ - pivot.f_82481_);
        float range = Mth.m_14116_(dx * dx + dz * dz);

        float speed = driven.getProjectileInitSpeed();
        float g = driven.getProjectileBuilder().gravity;
        // With no gravity the projectile flies straight, so the angle comes straight from height
        // over range.
        if (g <= 0.0F) return (float) (Mth.m_14136_(dy, range) * 180.0 / Math.PI);

        // The low solution of the ballistic trajectory.
        float v2 = speed * speed;
        // A negative discriminant means no launch angle reaches the point. For example, speed 1,
        // gravity 0.05, range 10 and dy 0 give 1 − 0.05·(0.05·100) = 0.75, which is in range.
        float disc = v2 * v2 - g * (g * range * range + 2.0F * dy * v2);
        if (disc < 0.0F) return null; // out of range

        // Taking v² minus the root, not plus, picks the flatter of the two trajectories.
        return (float) (Mth.m_14136_(v2 - Mth.m_14116_(disc), g * range) * 180.0 / Math.PI);
    }

    /** Whether this entity rides a shootable engine. */
    public static boolean onEngine(Entity crewman) {
        return crewman != null && crewman.m_20202_() instanceof Shootable;
    }

    // ---- the spot an engine is laid on ----

    /**
     * Lay an engine on a point, recording who laid it.
     */
    public static void lay(Entity engine, UUID by, BlockPos at) {
        CompoundTag t = new CompoundTag();
        // The position is packed into a single long under "at".
        t.m_128356_("at", at.m_121878_());
        t.m_128362_("by", by);
        // Overwrites any earlier lay, whoever made it.
        engine.getPersistentData().m_128365_(LAY, t);
    }

    /** The spot this engine was laid on by this owner — {@code null} if none. */
    public static BlockPos laid(Entity engine, UUID owner) {
        CompoundTag d = engine.getPersistentData();
        // 10 is the NBT compound tag type, so a missing or differently typed entry reads as no
        // lay. A null owner never matches.
        if (owner == null || !d.m_128425_(LAY, 10)) return null;
        CompoundTag t = d.m_128469_(LAY);
        return t.m_128403_("by") && owner.equals(t.m_128342_("by")) ? BlockPos.m_122022_(t.m_128454_("at")) : null;
    }

    /** Forgets a lay. Returns whether there was one. */
    public static boolean free(Entity engine) {
        // Returns false, and changes nothing, when no lay is stored.
        if (!engine.getPersistentData().m_128441_(LAY)) return false;
        engine.getPersistentData().m_128473_(LAY);
        return true;
    }

    /** Turns an engine crewed by a bowman onto the spot its owner laid it on. */
    public static void steer(Entity engine, Shootable driven) {
        // Only a bowman passenger steers; any other rider or an empty seat leaves the engine
        // alone.
        if (!(engine.m_146895_() instanceof BowmanEntity b)) return;
        BlockPos laid = laid(engine, b.getOwnerUUID());
        if (laid == null) return;
        final MachineType type;
        try {
            type = driven.getMachineType();
        } catch (Throwable t) {
            return;
        }
        Vec3 muzzle = engine.m_20182_();
        Vec3 aim = laid.m_252807_();
        float bearing = (float) (Mth.m_14136_(aim.f_82481_ - muzzle.f_82481_, aim.f_82479_ - muzzle.f_82479_) * 180.0
                / Math.PI - 90.0);
        Float pitch = elevation(driven, type, aim, muzzle, bearing);

        // An engine whose body turns takes the bearing on the body; otherwise the turret takes it.
        boolean freeAim = type.rotationspeed != 0.0F;
        driven.setYawDest(freeAim ? bearing : engine.m_146908_());
        // With no reachable elevation the barrel still goes to 45 degrees. The pitch is passed
        // negated, the same sign the probe undoes when it prints the barrel.
        driven.setTurretRotationsDest(pitch == null ? -45.0F : -pitch, freeAim ? 0.0F : bearing);

        // Called on every steer; noteSteered itself logs only once per gun.
        EngineProbe.noteSteered(engine);
    }
}
