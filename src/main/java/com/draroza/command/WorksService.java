package com.draroza.command;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.draroza.Draroza;
import com.draroza.claims.Actors;
import com.draroza.claims.Fiefs;
import com.draroza.claims.RealmClaims;
import com.draroza.core.Chunks;
import com.draroza.core.RealmState;
import com.draroza.realm.Realm;
import com.draroza.siege.GateKeeper;
import com.draroza.siege.GateWorks;
import com.draroza.siege.Survey;
import com.draroza.war.Wars;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The defences in action: gates opening for friends and shutting on foes, wall walks being
 * recorded, and a cached survey of each holding.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class WorksService {

    private WorksService() {
    }

    /**
     * Counts server ticks. Gate passes run every 5th tick, recording every 10th, and the worked
     * set goes stale every 100th.
     */
    private static int tick;

    // --- Worked gate blocks ------------------------------------------------------------------

    /** Blocks of every active, claimed gate that opens to someone, keyed by dimension and position. */
    private static final Set<String> WORKED = new HashSet<>();
    /**
     * Starts dirty, so the first lookup builds the set.
     */
    private static boolean workedDirty = true;

    /** A works record changed; rebuild the worked set on next use. */
    public static void changed() {
        workedDirty = true;
    }

    /** Is this block part of a worked gate? */
    public static boolean worked(String dim, BlockPos pos) {
        if (workedDirty) rebuild();
        // Keys are dimension, "|" and the packed position, the same form rebuild writes.
        return WORKED.contains(dim + "|" + pos.m_121878_());
    }

    private static void rebuild() {
        // Cleared before the server check, so with no server the set stays empty until it is next
        // marked dirty.
        workedDirty = false;
        WORKED.clear();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        RealmState st = RealmState.get(server);
        for (Works w : CommandState.get(server).works.values()) {
            if (!w.active) continue;
            for (Works.Gate g : w.gates) {
                // Gates that open to nobody, or have any block outside the realm's claim, are not
                // worked.
                if (g.opens == Works.Opens.NOBODY || !ours(st, w, g.blocks)) continue;
                for (long b : g.blocks) WORKED.add(w.dim + "|" + b);
            }
        }
    }

    /** Every block in this gate stands in ground its realm's claim answers for right now. */
    public static boolean ours(RealmState st, Works w, long[] way) {
        // An empty gate, or works with no realm, is never ours.
        if (way.length == 0 || w.realmId.isEmpty()) return false;
        for (long b : way) {
            BlockPos p = BlockPos.m_122022_(b);
            // Shifting by 4 gives chunk coordinates: block -1 lies in chunk -1, block 17 in chunk
            // 1.
            if (!w.realmId.equals(RealmClaims.ownerId(st, w.dim, p.m_123341_() >> 4, p.m_123343_() >> 4))) {
                return false;
            }
        }
        return true;
    }

    /** A fief's works answer to their realm only while the realm still holds that seat. */
    static boolean seatHeld(RealmState st, Works w) {
        return Fiefs.seatByKey(st.realm(w.realmId), w.seatKey) != null;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, in the end phase only.
        if (event.phase != TickEvent.Phase.END) return;
        tick++;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        CommandState cs = CommandState.get(server);

        if (tick % 100 == 0) workedDirty = true; // a safety net under every explicit changed()
        if (tick % 5 == 0 && !cs.works.isEmpty()) {
            RealmState st = RealmState.get(server);
            for (Works w : cs.works.values()) {
                if (w.active && !seatHeld(st, w)) {
                    // The seat is lost: the works stand down.
                    w.active = false;
                    changed();
                    cs.m_77762_();
                    continue;
                }
                // One works' failure must not stop the gates of every other.
                try {
                    gates(server, cs, st, w);
                } catch (Throwable t) {
                    Draroza.LOGGER.debug("[Draroza] works of {} failed a gate pass: {}", w.name, t.toString());
                }
            }
        }
        if (tick % 10 == 0 && !Works.RECORDING.isEmpty()) record(server);
    }

    /** Opens and shuts this works' gates for the friends and foes near them. */
    private static void gates(MinecraftServer server, CommandState cs, RealmState st, Works w) {
        if (w.gates.isEmpty() || !w.active) return;
        ServerLevel level = Orders.level(server, w.dim);
        if (level == null) return;
        Realm mine = st.realm(w.realmId);
        if (mine == null) return;
        // The anchor handed to the keeper and to throwing out: the keep when set, else the gate's
        // own centre.
        Vec3 inside = w.keep == null ? null : Vec3.m_82539_(w.keep);
        long now = System.currentTimeMillis();

        for (Works.Gate g : w.gates) {
            if (g.opens == Works.Opens.NOBODY || g.blocks.length == 0) continue;
            if (!ours(RealmState.get(server), w, g.blocks)) continue;

            BlockPos foot = GateWorks.foot(g.blocks);
            // Gates whose foot is not in a ready chunk are skipped this pass.
            if (foot == null || !Chunks.ready(level, foot)) continue;
            Vec3 centre = GateWorks.centre(g.blocks);
            Vec3 anchor = inside != null ? inside : centre;

            List<Mob> friends = new ArrayList<>();
            // Friends are sought 12 blocks across and 6 up or down from the gate centre, whatever
            // the gate's range.
            for (AbstractRecruitEntity r : level.m_6443_(AbstractRecruitEntity.class,
                    new AABB(centre, centre).m_82377_(12, 6, 12), LivingEntity::m_6084_)) {
                if (friend(cs, st, mine, w, g.opens, r)) friends.add(r);
            }

            List<LivingEntity> foes = new ArrayList<>();
            // Foes are sought two blocks past the range and 12 up or down; range 16 searches 18
            // blocks each way.
            int reach = g.range + 2;
            for (LivingEntity e : level.m_6443_(LivingEntity.class,
                    new AABB(centre, centre).m_82377_(reach, 12, reach), LivingEntity::m_6084_)) {
                if (foe(st, mine, e)) foes.add(e);
            }

            boolean up = GateKeeper.sweep(level, g.blocks, friends, foes, g.range, g.shutMs, g.watch, now, anchor);

            // While the gate is up or fully open, hostile mobs standing in the arch are thrown out.
            if (up || GateWorks.fullyOpen(level, g.blocks)) {
                for (LivingEntity f : foes) {
                    // Players are never thrown.
                    if (!(f instanceof Mob m) || f instanceof Player) continue;
                    if (GateWorks.inArch(m, g.blocks)) GateKeeper.throwOut(level, g.blocks, m, anchor);
                }
            }
        }
    }

    /** Is this man one the holding opens its gates to? */
    static boolean friend(CommandState cs, RealmState st, Realm mine, Works w, Works.Opens opens, AbstractRecruitEntity r) {
        UUID owner = r.getOwnerUUID();
        // A recruit with no owner is never a friend.
        if (owner == null) return false;
        switch (opens) {
            case MINE:
                // Only members of a fief post held at this very seat.
                for (Post p : cs.posts.values()) {
                    // Matched by the recruit's own UUID, not its owner's.
                    if (p.fief() && w.seatKey.equals(p.seatKey) && p.members.containsKey(r.m_20148_())) return true;
                }
                return false;
            case REALM:
                return mine.isMember(owner);
            case ALLIES:
                if (mine.isMember(owner)) return true;
                Realm theirs = st.realmOf(owner);
                // Outsiders count only if their realm is on this realm's trusted list.
                return theirs != null && mine.trusted.contains(theirs.id);
        }
        return false;
    }

    /** Is this entity hostile to the realm: a monster, someone of a realm at war with it, or a recruit attacking its members? */
    public static boolean foe(RealmState st, Realm mine, Entity e) {
        // Players in creative or spectator mode are never foes.
        if (e instanceof Player p && (p.m_7500_() || p.m_5833_())) return false;
        // Monsters are foes before any principal is looked at.
        if (e instanceof Enemy) return true;
        UUID who = Actors.principal(e);
        if (who == null) {
            // A recruit with no principal is a foe only while it targets one of ours.
            if (e instanceof AbstractRecruitEntity r && r.m_5448_() != null) {
                UUID at = Actors.principal(r.m_5448_());
                return at != null && mine.isMember(at);
            }
            return false;
        }
        // Members are never foes; others are foes only while their realm is at war with this one.
        if (mine.isMember(who)) return false;
        Realm theirs = st.realmOf(who);
        return theirs != null && Wars.activeBetween(st, mine.id, theirs.id) != null;
    }

    // --- The wall walk -----------------------------------------------------------------------

    private static void record(MinecraftServer server) {
        // Iterates a copy, so players no longer online can be removed inside the loop.
        for (Map.Entry<UUID, List<BlockPos>> e : new ArrayList<>(Works.RECORDING.entrySet())) {
            ServerPlayer p = server.m_6846_().m_11259_(e.getKey());
            if (p == null) {
                Works.RECORDING.remove(e.getKey());
                continue;
            }
            // Points are taken only while the player stands on the ground.
            if (!p.m_20096_()) continue;
            List<BlockPos> pts = e.getValue();
            // A full walk takes no more points but stays recording until stopped.
            if (pts.size() >= Works.MAX_POINTS) continue;
            BlockPos at = p.m_20183_();
            if (!pts.isEmpty()) {
                BlockPos last = pts.get(pts.size() - 1);
                // A new point only every three blocks.
                if (Math.hypot(at.m_123341_() - last.m_123341_(), at.m_123343_() - last.m_123343_()) < 3.0) continue;
            }
            pts.add(at);
            if (pts.size() == 1) {
                p.m_5661_(Component.m_237113_("§7Walking the wall: §fwalk its length§7, then press §fStop§7 on the Defences page."), true);
            }
            if (pts.size() >= Works.MAX_POINTS) {
                p.m_5661_(Component.m_237113_("§6That is as long as one walk can be. §7Press Stop to keep it."), true);
            }
        }
    }

    // --- Survey cache ------------------------------------------------------------------------

    private static final Map<String, Survey.Result> CACHE = new HashMap<>();
    private static final Map<String, Long> CACHED = new HashMap<>();
    private static final long CACHE_MS = 60_000L;

    /** The survey of this seat's holding, cached for a minute unless {@code fresh}. */
    public static Survey.Result survey(ServerLevel level, Fiefs.Seat seat, boolean fresh) {
        String key = seat.key();
        long now = System.currentTimeMillis();
        Survey.Result r = CACHE.get(key);
        // A cached reading is reused for a minute unless fresh is asked for. A fresh scan still
        // refreshes the cache.
        if (!fresh && r != null && now - CACHED.getOrDefault(key, 0L) < CACHE_MS) return r;

        // The radius is capped at 5 chunks. The scan then spans at most 11 chunks plus margins,
        // 192 blocks each way.
        int rad = Math.min(5, seat.radius());
        // Whole chunks, plus half a chunk of margin on every side.
        int x0 = ((seat.cx() - rad) << 4) - 8;
        int z0 = ((seat.cz() - rad) << 4) - 8;
        int x1 = ((seat.cx() + rad + 1) << 4) + 8;
        int z1 = ((seat.cz() + rad + 1) << 4) + 8;
        r = Survey.scan(level, x0, z0, x1, z1, seat.bx(), seat.bz());
        CACHE.put(key, r);
        CACHED.put(key, now);
        return r;
    }

    /**
     * Drops the cached reading, so the next survey of this seat scans again.
     */
    public static void forget(String seatKey) {
        CACHE.remove(seatKey);
        CACHED.remove(seatKey);
    }
}
