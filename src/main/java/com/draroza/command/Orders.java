package com.draroza.command;

import com.talhanation.recruits.CommandEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.IStrategicFire;
import com.draroza.Draroza;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Writes orders to recruits through the same flags and entry points the
 * recruits mod uses for a player's own commands.
 *
 * <p>An order may be {@link #tag tagged} in the entity's persistent data, so
 * automatic orders can be told from hand-given ones.</p>
 */
public final class Orders {

    private Orders() {}

    /** Persistent-data key naming the order that last touched a body. */
    public static final String TAG = "wsAuto";

    public static void tag(AbstractRecruitEntity r, String v) {
        r.getPersistentData().m_128359_(TAG, v);
    }

    public static void untag(AbstractRecruitEntity r) {
        r.getPersistentData().m_128473_(TAG);
    }

    /** The order that last touched a body, or "" if untagged. */
    public static String tagOf(Entity e) {
        return e == null ? "" : e.getPersistentData().m_128461_(TAG);
    }

    /**
     * Only a non-empty tag counts; a null entity reads as untagged.
     */
    public static boolean automatic(Entity e) {
        return !tagOf(e).isEmpty();
    }

    /** Hold a spot: stand fast there and fight what comes. Clears rank-holding
     *  and dismounts a mounted body. */
    public static void hold(AbstractRecruitEntity r, Vec3 at) {
        r.setHoldPos(at);
        // The follow state is written only when it differs.
        if (r.getFollowState() != 3)
            r.setFollowState(3);
        r.setShouldHoldPos(true);
        r.setShouldMovePos(false);
        // A place, not a rank: holding position is not holding station.
        r.isInFormation = false;
        r.holdFormation = false;
        if (r.getShouldMount()) r.setShouldMount(false);
    }

    /**
     * The rank switch, kept apart from standing: on when a formation is laid
     * down, off when it is lifted.
     */
    public static void holdRanks(AbstractRecruitEntity r, boolean ranks) {
        // Both flags always move together; hold and follow clear both.
        r.isInFormation = ranks;
        r.holdFormation = ranks;
    }

    public static void stance(AbstractRecruitEntity r, int index) {
        if (r.getState() != index) r.setAggroState(index);
    }

    public static void shields(AbstractRecruitEntity r, boolean up) {
        if (r.getShouldBlock() != up) r.setShouldBlock(up);
    }

    public static void ranged(AbstractRecruitEntity r, boolean on) {
        // An unchanged setting makes no call, so a repeated order does not go through the fire
        // command again.
        if (r.getShouldRanged() == on) return;
        // Routed through the mod's fire-command entry point rather than flipping the flag directly.
        CommandEvents.onRangedFireCommand(null, r.getOwnerUUID(), r, r.getGroup(), on);
    }

    /**
     * A volley order through the strategic-fire seam, where the entity supports
     * it; a null target stops strategic fire.
     */
    public static void volley(AbstractRecruitEntity r, BlockPos at) {
        // A body without IStrategicFire gets no change at all. For one with it, a null target only
        // turns strategic fire off and leaves the last fire position set, while ranged fire is
        // switched on either way.
        if (r instanceof IStrategicFire s) {
            s.setShouldStrategicFire(at != null);
            if (at != null) s.setStrategicFirePos(at);
            ranged(r, true);
            return;
        }
    }

    public static void follow(AbstractRecruitEntity r) {
        r.isInFormation = false;
        r.holdFormation = false;
        r.setFollowState(1);
    }

    /** Guard a ward: protect the given entity. */
    public static void protect(AbstractRecruitEntity r, UUID ward) {
        r.shouldProtect(true, ward);
        r.setFollowState(5);
    }

    public static void clear(AbstractRecruitEntity r) {
        r.clearTarget();
    }

    /** A live recruit by UUID, or null. */
    public static AbstractRecruitEntity find(ServerLevel level, UUID id) {
        if (level == null || id == null) return null;
        Entity e = level.m_8791_(id);
        // Absent bodies, dead ones and non-recruits all give null.
        return e instanceof AbstractRecruitEntity r && r.m_6084_() ? r : null;
    }

    /** ServerLevel from a dimension id in our records. */
    public static ServerLevel level(MinecraftServer server, String dim) {
        if (server == null || dim == null) return null;
        // A malformed dimension id makes the ResourceLocation constructor throw; that and any
        // other exception give null.
        try {
            return server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(dim)));
        } catch (Exception e) {
            return null;
        }
    }

    /** Bodies that are loyal to a player's group — ours to write orders to. */
    public static List<AbstractRecruitEntity> own(ServerPlayer chief, UUID group, double reach) {
        // Only living bodies that the chief's UUID and the given group may command, within reach
        // blocks of the player's box.
        return chief.m_284548_().m_6443_(AbstractRecruitEntity.class,
                chief.m_20191_().m_82400_(reach),
                r -> r.m_6084_() && r.isEffectedByCommand(chief.m_20148_(), group));
    }

    /**
     * Removes the given groups from the player's active formation-follow list.
     */
    public static void stopFormationFollow(ServerPlayer chief, Collection<UUID> companies) {
        try {
            List<UUID> active = CommandEvents.getSavedUUIDList(chief, "ActiveGroups");
            // Nothing is saved when none of the given groups were active.
            if (!active.removeAll(companies)) return;
            CommandEvents.saveUUIDList(chief, "ActiveGroups", active);
            // With no active groups left, clear the saved formation too.
            if (active.isEmpty()) CommandEvents.saveFormation(chief, -1);
        } catch (Throwable t) {
            // A failure is only logged at debug; the caller's order carries on.
            Draroza.LOGGER.debug("[Draroza] could not clear formation-follow: {}", t.toString());
        }
    }

    /** Returned by {@link #footing} when no spot to stand on was found. */
    public static final int NO_FOOTING = Integer.MIN_VALUE;

    /**
     * A standing height at {@code (x, z)}: the footing near the hint, else the
     * surface, unless that lies more than 8 blocks below the hint.
     */
    public static int standY(ServerLevel l, int x, int z, int hintY) {
        int y = footing(l, x, z, hintY);
        if (y != NO_FOOTING) return y;
        // Never drop a body far below the hint just to find ground.
        int top = l.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // Ground above the hint is always taken; ground below only within 8 blocks: a hint of 70
        // over a surface at 60 returns 70.
        return top >= hintY - 8 ? top : hintY;
    }

    /**
     * Searches up to 8 blocks above and below the hint for a spot a body can
     * stand on, nearest first; {@link #NO_FOOTING} if none.
     */
    public static int footing(ServerLevel l, int x, int z, int hintY) {
        BlockPos at = new BlockPos(x, hintY, z);
        // A column that cannot be read is taken at the hint.
        if (!l.m_46749_(at)) return hintY;
        // Heights are tried as hint, +1, −1, +2, −2, out to ±8, so at equal distance the higher
        // spot wins.
        for (int dy = 0; dy <= 8; dy++) {
            if (standable(l, x, hintY + dy, z)) return hintY + dy;
            if (dy > 0 && standable(l, x, hintY - dy, z)) return hintY - dy;
        }
        return NO_FOOTING;
    }

    private static final int SAFE_RADIUS = 12;

    /** Outward square-ring search for a column a body can stand on; {@code {x, y, z}} or null. */
    public static int[] safeNear(ServerLevel l, int x, int z, int hintY, int radius) {
        // Rings are square, r = 0 being the column itself; within a ring the first hit in
        // dx-then-dz order wins, not the Euclidean nearest. At radius 12 up to 625 columns are
        // probed.
        for (int r = 0; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Inner cells belong to smaller rings already searched.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    int y = footing(l, x + dx, z + dz, hintY);
                    if (y != NO_FOOTING) return new int[]{x + dx, y, z + dz};
                }
            }
        }
        return null;
    }

    private static boolean standable(ServerLevel l, int x, int y, int z) {
        // Refuses heights at or below the world's floor or within 2 of its top, so floor, feet and
        // head all lie inside the height range.
        if (y <= l.m_141937_() || y >= l.m_151558_() - 2) return false;
        BlockPos feet = new BlockPos(x, y, z);
        BlockPos floor = feet.m_7495_();
        BlockPos head = feet.m_7494_();
        // A footing is solid, a body-space is open, and it is not in fluid.
        return l.m_8055_(floor).m_60783_(l, floor, Direction.UP)
                && l.m_8055_(feet).m_60812_(l, feet).m_83281_()
                && l.m_8055_(head).m_60812_(l, head).m_83281_()
                && l.m_6425_(feet).m_76178_();
    }

    public static void deploy(ServerLevel l, List<AbstractRecruitEntity> men, Formations.Kind kind,
                               double cx, double cz, double fx, double fz, int hintY) {
        int n = men.size();
        // An empty list is a no-op.
        if (n == 0) return;
        // A rally point the body cannot stand on is moved to the nearest one it can.
        int[] safeSpot = safeNear(l, (int) Math.floor(cx), (int) Math.floor(cz), hintY, SAFE_RADIUS);
        // The centre moves to the middle of the found block only when the column changed;
        // otherwise the exact centre is kept.
        if (safeSpot != null && (safeSpot[0] != (int) Math.floor(cx) || safeSpot[2] != (int) Math.floor(cz))) {
            cx = safeSpot[0] + 0.5;
            cz = safeSpot[2] + 0.5;
        }
        // The found footing becomes the height hint for every slot even when the column did not
        // move; with no standable column within 12 the caller's hint stands.
        if (safeSpot != null) hintY = safeSpot[1];
        double[][] w = Formations.place(Formations.slots(kind, n), cx, cz, fx, fz);
        // Greedy in slot order: earlier slots get first pick, so later slots may take men from
        // further off. Slots and men are equal in number, so every slot finds one.
        boolean[] used = new boolean[n];
        boolean wall = kind == Formations.Kind.SHIELDWALL;
        for (double[] slot : w) {
            // Each slot takes the nearest man not yet placed.
            int best = -1;
            double bestD = Double.MAX_VALUE;
            for (int j = 0; j < n; j++) {
                if (used[j]) continue;
                AbstractRecruitEntity r = men.get(j);
                double dx = r.m_20185_() - slot[0], dz = r.m_20189_() - slot[1];
                double d = dx * dx + dz * dz;
                if (d < bestD) { bestD = d; best = j; }
            }
            used[best] = true;
            AbstractRecruitEntity r = men.get(best);
            // Every rank stands on real ground: the diagram is in the air.
            int bx = (int) Math.floor(slot[0]), bz = (int) Math.floor(slot[1]);
            int by = footing(l, bx, bz, hintY);
            // A slot with no footing is nudged inward toward the centre, one
            // step at a time, so a man settles as close to his spot as the
            // land allows.
            double tx = cx - slot[0], tz = cz - slot[1];
            // A slot at the exact centre has len 0; the loop bound is then 0, so the division
            // never runs.
            double len = Math.sqrt(tx * tx + tz * tz);
            int step = 1;
            // At most ceil(len) steps, so the last tries reach the centre.
            while (by == NO_FOOTING && step <= (int) Math.ceil(len)) {
                bx = (int) Math.floor(slot[0] + tx / len * step);
                bz = (int) Math.floor(slot[1] + tz / len * step);
                by = footing(l, bx, bz, hintY);
                step++;
            }
            // No inward step held a body: stand it at the centre, at standY's height.
            if (by == NO_FOOTING) {
                // Several men may end up on this same block.
                bx = (int) Math.floor(cx);
                bz = (int) Math.floor(cz);
                by = standY(l, bx, bz, hintY);
            }
            // hold clears rank-holding, so the shieldwall's holdRanks must come after it.
            hold(r, new Vec3(bx + 0.5, by, bz + 0.5));
            if (wall) {
                // A shieldwall holds its ranks with shields up.
                holdRanks(r, true);
                shields(r, true);
            }
        }
    }
}
