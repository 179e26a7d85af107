package com.draroza.camps;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.draroza.Draroza;
import com.draroza.core.RealmState;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Defending the fort.
 *
 * A camp that is built and still has ghosts is held, and the ghosts hold it.
 *
 * - Its blocks are locked to anyone but a creative player.
 * - Touching the STORES once is a warning; the second time marks you and sets
 *   the camp's guard on you.
 * - A hostile camp fights anyone it does not welcome; otherwise only marked
 *   players are fought.
 * - A ghost that strays past his ring is walked back to his post.
 *
 * The real sword is setTarget(); men lent out under contract are left alone.
 */
public final class CampDefence {
    private CampDefence() {}

    /** Per-player last-message time, so the warning does not spam. */
    private static final Map<UUID, Long> TOLD = new HashMap<>();

    public static final int SEAT_CLEARANCE_CHUNKS = 3;

    /** A camp is defended while it still has ghosts. */
    public static boolean defended(Camp c) {
        return !c.ghosts.isEmpty();
    }

    /**
     * A built, defended camp in this dimension whose walls, in chunks, fall
     * within the given chunk radius plus slack of this chunk, or null.
     */
    public static Camp standingNear(MinecraftServer server, String dim, int cx, int cz, int chunkRadius, int slack) {
        if (server == null) return null;
        CampState camps = CampState.get(server);
        int reach = chunkRadius + slack;
        for (Camp c : camps.camps.values()) {
            if (!c.built || !defended(c) || !c.dimension.equals(dim)) continue;
            int w = wall(c);
            // Block to chunk by shifting, which floors for negatives: x = -25 gives chunk -2, not
            // -1. With c.x = 100 and w = 20, the walls span chunks 5 to 7.
            int minCx = (c.x - w) >> 4, maxCx = (c.x + w) >> 4;
            int minCz = (c.z - w) >> 4, maxCz = (c.z + w) >> 4;
            // A box-overlap test. The first camp in map order that overlaps is returned, not the
            // nearest.
            if (cx + reach < minCx || cx - reach > maxCx || cz + reach < minCz || cz - reach > maxCz) continue;
            return c;
        }
        return null;
    }

    // ---- Reach ----

    /** The garrison's ring around the camp centre, in blocks. */
    public static int reach(Camp c) {
        return wall(c);
    }

    private static int wall(Camp c) {
        // A footprint of 30 gives 17, unless DEFEND_MIN_RADIUS is larger.
        return Math.max(CampConfig.DEFEND_MIN_RADIUS, c.footprint / 2 + 2);
    }

    // ---- Access ----

    /** The camp whose walls contain the point, or null. Block granularity,
     *  within the camp's height band. */
    public static Camp at(CampState camps, String dimension, BlockPos pos) {
        for (Camp c : camps.camps.values()) {
            if (!c.dimension.equals(dimension)) continue;
            int w = wall(c);
            // A square test per axis, whereas sweep measures the ring as a circle by squared
            // distance.
            if (Math.abs(pos.m_123341_() - c.x) > w) continue;
            if (Math.abs(pos.m_123343_() - c.z) > w) continue;
            if (pos.m_123342_() < c.y - CampConfig.DEFEND_BELOW) continue;
            if (pos.m_123342_() > c.y + CampConfig.DEFEND_ABOVE) continue;
            return c;
        }
        return null;
    }

    /**
     * Whether this player is kept from touching this block RIGHT NOW. If so,
     * the warning goes out. The ghosts do the rest.
     */
    public static boolean locked(CampState camps, ServerPlayer player, BlockPos pos) {
        // Creative players are never locked out.
        if (player == null || player.m_7500_()) return false;

        // Walls come first. A parcel is only consulted for points outside every camp's walls.
        Camp c = owning(camps, player, pos);
        if (c == null || !defended(c)) return false;

        // Their walls, or a parcel the camp owns — both.
        tell(player, storesLine(camps, player, c));
        return true;
    }

    /**
     * The camp that governs a point — its walls, or its parcel. Null for open
     * country.
     */
    public static Camp owning(CampState camps, ServerPlayer player, BlockPos pos) {
        String dim = player.m_9236_().m_46472_().m_135782_().toString();
        Camp c = at(camps, dim, pos);
        if (c != null) return c;
        return CampFabric.ownerOf(camps, dim, null, pos.m_121878_(),
                pos.m_123341_(), pos.m_123343_());
    }

    /** What to tell a player drawing on the stores door. */
    private static String storesLine(CampState camps, ServerPlayer player, Camp c) {
        RealmState realms = RealmState.get(player.f_8924_);
        if (CampWelcome.welcome(camps, realms, c, player)) {
            return "§7Their stores are their own. You are a guest here, not an heir.";
        }
        return "§c" + c.name + " is still held. §7Beat the garrison first.";
    }

    // ---- Reactions ----

    /**
     * Tick the whole camp. A share of the ghosts, never fewer than the floor,
     * are wardens: they hold a ring a little wider than the wall and only leave
     * it for trouble at the walls. The rest go for any mark in range.
     *
     * A warden past his ring is always recalled; any other ghost past the wall
     * only while someone is inside it. Marks are fought with setTarget.
     */
    public static void sweep(ServerLevel level, Camp c) {
        if (c.ghosts.isEmpty()) return;

        int wall = wall(c);
        boolean inside = intruderInside(level, c, wall);

        // Squared and held in long, so distSq can be compared without a root and without int
        // overflow.
        long wallSq = (long) wall * wall;
        long watchReach = (long) (wall + CampConfig.WARDEN_SLACK)
                * (wall + CampConfig.WARDEN_SLACK);

        BlockPos post = new BlockPos(c.x, c.y, c.z);
        // A hostile camp fights anyone it does not welcome. Otherwise only players with a live
        // mark count.
        ServerPlayer enemy = c.hostile() ? nearestUnwelcome(level, c, wall + CampConfig.TRESPASS_RADIUS)
                : nearestMarked(level, c, wall + CampConfig.TRESPASS_RADIUS);

        // Wardens only leave their post for trouble at the walls.
        boolean engaging = enemy != null && within(enemy, c, wall + CampConfig.WARDEN_SLACK);

        int i = 0;
        // The share of ghosts on watch, at least the floor, at most all of them.
        int wardens = Math.min(c.ghosts.size(), Math.max(CampConfig.WARDEN_FLOOR,
                (int) Math.ceil(c.ghosts.size() * CampConfig.WARDEN_SHARE)));

        CampState camps = CampState.get(level.m_7654_());

        for (UUID entry : c.ghosts) {
            // The wardens are the first `wardens` ghosts in set order. The counter moves before the
            // lent check, so a lent man still uses up a warden slot.
            boolean isWarden = i++ < wardens;
            // A lent man is not the camp's to command or recall.
            if (CampContract.isLent(camps, c.id, entry)) continue;

            Entity e = level.m_8791_(entry);
            if (!(e instanceof AbstractRecruitEntity re)) continue;

            // Non-wardens go for any enemy in range. Wardens go only while the enemy is within
            // wall plus WARDEN_SLACK.
            if (enemy != null && (!isWarden || engaging)) engage(re, enemy);
            else standDown(re);

            // Wardens are always pulled back into their ring; the rest only
            // while someone is inside the walls.
            boolean out = distSq(re, c) > (isWarden ? watchReach : wallSq);
            if (out && (isWarden || inside)) recall(re, c, post);
        }
    }

    /**
     * The nearest player a hostile camp does not welcome.
     */
    private static ServerPlayer nearestUnwelcome(ServerLevel level, Camp c, int reach) {
        MinecraftServer s = level.m_7654_();
        if (s == null) return nearestTrespasser(level, c, reach);
        CampState camps = CampState.get(s);
        RealmState realms = RealmState.get(s);
        return nearestTrespasser(level, c, reach,
                p -> !CampWelcome.welcome(camps, realms, c, p));
    }

    private static ServerPlayer nearestMarked(ServerLevel level, Camp c, int reach) {
        // With no marks at all, the player scan is skipped.
        if (c.wanted.isEmpty()) return null; // nobody is marked
        long now = System.currentTimeMillis();
        return nearestTrespasser(level, c, reach,
                p -> CampOccupation.isWanted(c, p.m_20148_(), now));
    }

    /**
     * You were just caught in the camp's stores. Mark you and set the guard on
     * you.
     */
    public static void caught(ServerLevel level, Camp c, ServerPlayer player, String doing) {
        if (c == null || player == null || player.m_7500_()) return;

        long until = System.currentTimeMillis() + CampConfig.TAMPER_MARK_MS;
        // Read before the merge, so only a player who was not already wanted sees the message
        // below.
        boolean fresh = !CampOccupation.isWanted(c, player.m_20148_(), System.currentTimeMillis());

        // The later expiry wins: a new mark never shortens an old one.
        c.wanted.merge(player.m_20148_(), until, Math::max);

        // Set them on you NOW rather than at the next tick.
        CampState camps = CampState.get(level.m_7654_());
        for (UUID entry : c.ghosts) {
            if (CampContract.isLent(camps, c.id, entry)) continue; // lent men are not the camp's to send
            Entity e = level.m_8791_(entry);
            if (e instanceof AbstractRecruitEntity re) engage(re, player);
        }

        // Only tell on a fresh mark.
        if (fresh && doing != null) {
            player.m_5661_(Component.m_237113_(
                    "§c" + c.name + " catches you " + doing + "§c."), true);
        }
    }

    private static ServerPlayer nearestTrespasser(ServerLevel level, Camp c, int reach) {
        return nearestTrespasser(level, c, reach, p -> true);
    }

    private static ServerPlayer nearestTrespasser(ServerLevel level, Camp c, int reach,
                                                  Predicate<ServerPlayer> counts) {
        ServerPlayer best = null;
        // Starting at reach squared means nobody beyond reach is ever picked. On equal distances,
        // the later player in the list wins.
        long bestSq = (long) reach * reach;
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_5833_() || p.m_7500_() || !p.m_6084_()) continue;
            if (!counts.test(p)) continue;
            if (p.m_146904_() < c.y - CampConfig.DEFEND_BELOW) continue;
            if (p.m_146904_() > c.y + CampConfig.DEFEND_ABOVE) continue;
            long dx = p.m_146903_() - c.x, dz = p.m_146907_() - c.z;
            long d = dx * dx + dz * dz;
            if (d > bestSq) continue;
            bestSq = d;
            best = p;
        }
        return best;
    }

    private static boolean within(ServerPlayer p, Camp c, int reach) {
        long dx = p.m_146903_() - c.x, dz = p.m_146907_() - c.z;
        return dx * dx + dz * dz <= (long) reach * reach;
    }

    private static void standDown(AbstractRecruitEntity re) {
        try {
            // A ghost still fighting something alive is left alone rather than ordered to hold.
            if (re.m_5448_() != null && re.m_5448_().m_6084_()) return;
            re.setShouldHoldPos(true);
        } catch (Throwable t) {
            Draroza.LOGGER.debug("[Draroza] camp stand-down failed: {}", t.toString());
        }
    }

    /** Set a ghost on the mark, unless he has yielded or is already fighting someone alive.
     *  setTarget is what makes him strike; the aggro state and a released hold
     *  go with it. */
    private static void engage(AbstractRecruitEntity re, ServerPlayer mark) {
        if (Camps.hasYielded(re)) return;
        try {
            if (re.m_5448_() != null && re.m_5448_().m_6084_()) return; // it has work
            re.setAggroState(CampConfig.AGGRO_HOSTILE);
            re.setShouldHoldPos(false);
            re.m_6710_(mark);
        } catch (Throwable t) {
            Draroza.LOGGER.debug("[Draroza] camp engage failed: {}", t.toString());
        }
    }

    private static boolean intruderInside(ServerLevel level, Camp c, int wall) {
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_5833_() || !p.m_6084_() || p.m_7500_()) continue;
            if (Math.abs(p.m_146903_() - c.x) > wall) continue;
            if (Math.abs(p.m_146907_() - c.z) > wall) continue;
            if (p.m_146904_() < c.y - CampConfig.DEFEND_BELOW) continue;
            if (p.m_146904_() > c.y + CampConfig.DEFEND_ABOVE) continue;
            return true;
        }
        return false;
    }

    private static long distSq(AbstractRecruitEntity re, Camp c) {
        long dx = re.m_146903_() - c.x, dz = re.m_146907_() - c.z;
        return dx * dx + dz * dz;
    }

    /**
     * Walk a ghost that left his ring back to his post.
     */
    private static void recall(AbstractRecruitEntity re, Camp c, BlockPos post) {
        try {
            LivingEntity t = re.m_5448_();
            if (t != null) {
                // Drop his target before he is sent back.
                re.m_6710_(null);
                re.m_6703_(null);
            }

            // Go back to his own hold position if it is still within the
            // leash; otherwise to the camp seat.
            Vec3 home = null;
            try {
                Vec3 held = re.getHoldPos();
                // The leash is a square per axis around the camp centre, not a circle.
                if (held != null
                        && Math.abs(held.f_82479_ - c.x) <= CampConfig.LEASH_RADIUS
                        && Math.abs(held.f_82481_ - c.z) <= CampConfig.LEASH_RADIUS) {
                    home = held;
                }
            } catch (Throwable inner) { /* no hold position — fall back */ }
            if (home == null) {
                // Plus 0.5 aims at the middle of the seat block rather than its corner.
                home = new Vec3(post.m_123341_() + 0.5, post.m_123342_(), post.m_123343_() + 0.5);
            }

            re.m_21573_().m_26573_();
            re.setShouldHoldPos(true);
            re.setHoldPos(home);
            re.m_21573_().m_26519_(home.f_82479_, home.f_82480_, home.f_82481_, 1.15);
        } catch (Throwable t) {
            Draroza.LOGGER.debug("[Draroza] camp recall failed: {}", t.toString());
        }
    }

    /**
     * The FIRST touch of a camp's stores is a WARNING, not a CRIME.
     *
     * The second is what brings them down.
     *
     * @param level  the camp's level, so the guard can actually be set upon you
     * @param c      the camp whose stores just opened
     * @param player who opened them
     * @return true if this was a warning (you were passed); false if you were
     *         answered
     */
    public static boolean handsOff(ServerLevel level, Camp c, ServerPlayer player) {
        if (c == null || player == null || player.m_7500_()) return true;

        String key = player.m_20148_() + "@" + c.id;
        // add fails for a key already present, so the second touch by the same player at the same
        // camp goes on to caught. Keys never expire except through forget.
        if (HANDS.add(key)) {
            // The camp SAW you. That is not nothing.
            player.m_5661_(Component.m_237113_(
                    "§e" + c.name + " is watching you. §7Touch their stores again and they will answer."),
                    true);
            return true;
        }

        caught(level, c, player, "with your hand in their stores");
        return false;
    }

    /** Player@camp keys of those who have been warned ONCE and will not be warned again. */
    private static final Set<String> HANDS = new HashSet<>();

    /** Drop a player's message throttle and all of his warnings. */
    public static void forget(UUID player) {
        TOLD.remove(player);
        // The "@" keeps a removal to this player's own keys, one per camp.
        HANDS.removeIf(k -> k.startsWith(player.toString() + "@"));
    }

    /** Per-player message throttle so a fistfight on the roof is one line, not forty. */
    public static void tell(ServerPlayer player, String msg) {
        long now = System.currentTimeMillis();
        Long last = TOLD.get(player.m_20148_());
        // A message dropped inside the window does not restart it. The window runs from the last
        // message actually sent.
        if (last != null && now - last < CampConfig.DEFEND_MESSAGE_MS) return;
        TOLD.put(player.m_20148_(), now);
        player.m_5661_(Component.m_237113_(msg), true);
    }
}
