package com.draroza.claims;

import com.draroza.Draroza;
import com.draroza.camps.Camp;
import com.draroza.camps.CampDefence;
import com.draroza.camps.CampGate;
import com.draroza.camps.CampState;
import com.draroza.camps.CampWelcome;
import com.draroza.command.WorksService;
import com.draroza.core.Chunks;
import com.draroza.core.RealmState;
import com.draroza.realm.Realm;
import com.draroza.war.Wars;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Keeps players who are not welcome from passing through portcullis gates: the gates of defended camps, and
 * portcullises found on claimed land. A player caught at or crossing such a gate is bounced back to the side they
 * came from, or, failing any safe spot, has their motion stopped.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class GateBarrier {

    private GateBarrier() {}

    /**
     * Last position with footing where each player was allowed to stand; bounce tries to return
     * them here first.
     */
    private static final Map<UUID, Vec3> SAFE = new HashMap<>();
    /**
     * Position from the previous tick, used to sweep the path a player crossed between two ticks.
     */
    private static final Map<UUID, Vec3> LAST = new HashMap<>();
    /**
     * When each player was last sent the barred message.
     */
    private static final Map<UUID, Long> TOLD = new HashMap<>();
    /** dimension → portcullis position → expiry. */
    private static final Map<String, Map<Long, Long>> SEEN = new HashMap<>();
    /** Where each player stood the last time we looked, so the scan re-runs only when they actually move. */
    private static final Map<UUID, BlockPos> SCANNED = new HashMap<>();
    private static final long TELL_MS = 1500L;
    /**
     * Reach in blocks, checked on x and z separately, within which camps and found portcullises
     * are tested against a player.
     */
    private static final int NEAR = 40;
    /** How far from a player we look for portcullises — a cube this wide, each way. */
    private static final int SCAN = 3;
    /** Ticks between scans. */
    private static final int SCAN_TICKS = 4;
    /** How long a found portcullis stays on record once nobody is near it to keep re-seeing it. */
    private static final long SEEN_TTL_MS = 30_000L;
    /** Step length when sampling the path between two positions. */
    private static final double SWEEP_STEP = 0.25;
    /** Upper bound on samples per sweep, so a huge jump cannot make it loop for long. */
    private static final int SWEEP_MAX = 160;
    private static final int OUT_MAX = 6;
    /** Server tick counter, used to space out scans. */
    private static int tick;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || server.m_6846_().m_11314_().isEmpty()) return;
        try {
            // Scans run every fourth tick and enforcement runs every tick. If the counter wraps to
            // negative, multiples of four still give 0, so the spacing holds.
            if (++tick % SCAN_TICKS == 0) scan(server);
            enforce(server);
        } catch (Throwable failure) {
            // A failure ends this tick's pass for the remaining players, and the next tick starts
            // over.
            Draroza.LOGGER.debug("[Draroza] gate barrier pass failed: {}", failure.toString());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID who = event.getEntity().m_20148_();
        // Clearing the previous position stops a sweep from spanning a logout and a rejoin.
        SAFE.remove(who); LAST.remove(who); TOLD.remove(who); SCANNED.remove(who);
    }

    /** Drops expired entries, then records every portcullis in a cube around each player who has moved. */
    private static void scan(MinecraftServer server) {
        long now = System.currentTimeMillis();
        // An entry whose expiry equals now counts as expired, the same rule barredNear applies.
        for (Map<Long, Long> old : SEEN.values()) old.entrySet().removeIf(e -> e.getValue() <= now);
        SEEN.values().removeIf(Map::isEmpty);
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (!(p.m_9236_() instanceof ServerLevel level)) continue;
            BlockPos at = p.m_20183_();
            BlockPos before = SCANNED.get(p.m_20148_());
            // A first look has no record and always scans. A player who stays on one block
            // refreshes nothing, so nearby entries lapse after SEEN_TTL_MS until they move again.
            if (at.equals(before)) continue;
            SCANNED.put(p.m_20148_(), at.m_7949_());
            String dim = level.m_46472_().m_135782_().toString();
            Map<Long, Long> byPos = SEEN.computeIfAbsent(dim, k -> new HashMap<>());
            BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
            // With SCAN at 3 this covers 7 × 7 × 7 = 343 cells per moved player.
            for (int dx = -SCAN; dx <= SCAN; dx++)
                for (int dy = -SCAN; dy <= SCAN; dy++)
                    for (int dz = -SCAN; dz <= SCAN; dz++) {
                        // The cell object is reused, so each record is keyed by its packed long
                        // and not by the position object.
                        cell.m_122178_(at.m_123341_() + dx, at.m_123342_() + dy, at.m_123343_() + dz);
                        // Cells in chunks that are not ready are skipped.
                        if (Chunks.ready(level, cell) && isPortcullis(level.m_8055_(cell))) byPos.put(cell.m_121878_(), now + SEEN_TTL_MS);
                    }
        }
    }

    private static void enforce(MinecraftServer server) {
        RealmState rs = RealmState.get(server);
        CampState cs = CampState.get(server);
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            UUID who = p.m_20148_();
            Vec3 now = p.m_20182_();
            // Read the previous position before overwriting it. It is updated for every player,
            // even those skipped below, so a sweep never spans skipped ticks.
            Vec3 prev = LAST.get(who);
            LAST.put(who, now);
            if (p.m_7500_() || p.m_5833_() || !p.m_6084_()) { remember(p, now); continue; }
            if (!(p.m_9236_() instanceof ServerLevel level)) continue;
            List<Shut> barred = barredNear(level, rs, cs, p);
            if (barred.isEmpty()) { remember(p, now); continue; }
            // The current position is checked first. The path since last tick is checked only when
            // that misses and a previous position exists.
            Shut hit = sampleAt(barred, now);
            if (hit == null && prev != null) hit = sweep(barred, prev, now);
            if (hit == null) { remember(p, now); continue; }
            // Gates outside camps have no heart, so leaving is never true for them.
            if (leaving(hit, prev, now)) { remember(p, now); continue; } // moving away from the camp heart
            // This uses the safe spot from before this tick, and a bounced tick never updates it.
            bounce(level, p, hit, barred, SAFE.get(who));
            // Throttle the message, never the push.
            long stamp = System.currentTimeMillis();
            Long last = TOLD.get(who);
            // At most one message per TELL_MS, which is 1.5 seconds.
            if (last == null || stamp - last > TELL_MS) {
                TOLD.put(who, stamp);
                p.m_5661_(Component.m_237113_(hit.why == null || hit.why.isEmpty()
                        ? "§cThe gate bars your way." : "§cThe gate bars your way. " + hit.why), true);
            }
        }
    }

    /** Remember where they may stand — but only somewhere with footing. */
    private static void remember(ServerPlayer p, Vec3 at) {
        if (p.m_20096_()) SAFE.put(p.m_20148_(), at);
    }

    /** True when this step takes the player further from the camp heart, compared horizontally. */
    private static boolean leaving(Shut gate, Vec3 prev, Vec3 now) {
        // Without a heart or a previous position, nobody counts as leaving.
        if (gate.heart == null || prev == null) return false;
        // Squared distances to the heart's block centre are compared, so no square root is needed.
        // Equal distances do not count as leaving.
        double hx = gate.heart.m_123341_() + 0.5, hz = gate.heart.m_123343_() + 0.5;
        double was = (prev.f_82479_ - hx) * (prev.f_82479_ - hx) + (prev.f_82481_ - hz) * (prev.f_82481_ - hz);
        double is = (now.f_82479_ - hx) * (now.f_82479_ - hx) + (now.f_82481_ - hz) * (now.f_82481_ - hz);
        return is > was;
    }

    /** Every gate near this player that bars them. */
    private static List<Shut> barredNear(ServerLevel level, RealmState rs, CampState cs, ServerPlayer p) {
        List<Shut> out = new ArrayList<>();
        String dim = level.m_46472_().m_135782_().toString();
        for (Camp c : cs.camps.values()) {
            if (!c.built || !c.dimension.equals(dim) || !CampDefence.defended(c)) continue;
            // The reach is a square around the camp centre, measured on block coordinates.
            if (Math.abs(p.m_146903_() - c.x) > NEAR || Math.abs(p.m_146907_() - c.z) > NEAR) continue;
            String why = CampWelcome.refuse(cs, rs, c, p);
            // A null reason means the player is welcome at this camp.
            if (why == null) continue;
            BlockPos heart = new BlockPos(c.x, c.y, c.z);
            for (long g : CampGate.positions(c)) {
                BlockPos q = BlockPos.m_122022_(g);
                // A recorded camp gate bars only while a portcullis still stands at it.
                if (standing(level, q)) out.add(new Shut(q, heart, why));
            }
        }
        // Portcullises found by the scan, outside of camps.
        String mine = rs.playerRealm.get(p.m_20148_());
        long now = System.currentTimeMillis();
        Map<Long, Long> here = SEEN.get(dim);
        if (here == null) return out;
        for (Map.Entry<Long, Long> e : here.entrySet()) {
            if (e.getValue() <= now) continue; // expired
            BlockPos q = BlockPos.m_122022_(e.getKey());
            if (Math.abs(p.m_146903_() - q.m_123341_()) > NEAR || Math.abs(p.m_146907_() - q.m_123343_()) > NEAR) continue;
            boolean shut = isShut(level, q);
            // A closed gate bars on its own. An open one counts only while a portcullis stands
            // there and WorksService.worked holds for it.
            if (!shut && (!standing(level, q) || !WorksService.worked(dim, q))) continue;
            if (mayPass(rs, dim, q, p.m_20148_(), mine)) continue;
            // An open gate only bars players at war with its owner.
            if (!shut && !atWar(rs, dim, q, mine)) continue;
            // Found gates carry no heart and no reason, so they are never left behind by walking
            // away and may be climbed over.
            out.add(new Shut(q, null, null));
        }
        return out;
    }

    /** Is this player's realm at war with the realm that owns the gate's chunk? */
    private static boolean atWar(RealmState rs, String dim, BlockPos q, String mine) {
        // Block to chunk by arithmetic shift, which floors: x = 35 gives chunk 2, and x = -1 gives
        // chunk -1.
        String owner = RealmClaims.ownerId(rs, dim, q.m_123341_() >> 4, q.m_123343_() >> 4);
        return owner != null && mine != null && Wars.activeBetween(rs, owner, mine) != null;
    }

    /** Unclaimed chunks let anyone pass; claimed ones let members and trusted realms pass. */
    public static boolean mayPass(RealmState rs, String dim, BlockPos q, UUID who, String mine) {
        Realm owner = RealmClaims.owner(rs, dim, q.m_123341_() >> 4, q.m_123343_() >> 4);
        if (owner == null) return true;
        if (owner.isMember(who)) return true;
        // Trust is looked up by the player's realm id.
        return mine != null && owner.trusted.contains(mine);
    }

    /** Is there a portcullis at this position, in a chunk that is ready? */
    private static boolean standing(ServerLevel level, BlockPos q) {
        if (!Chunks.ready(level, q)) return false;
        return isPortcullis(level.m_8055_(q));
    }

    /** Is there a closed portcullis at this position, in a chunk that is ready? */
    private static boolean isShut(ServerLevel level, BlockPos q) {
        if (!Chunks.ready(level, q)) return false;
        BlockState state = level.m_8055_(q);
        if (!isPortcullis(state)) return false;
        return !isOpenBlock(state);
    }

    /** Recognises portcullis blocks by registry name. */
    public static boolean isPortcullis(BlockState state) {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        // Both the namespace and the path must match.
        return id != null && "portcullises".equals(id.m_135827_()) && id.m_135815_().contains("portcullis");
    }

    public static boolean isOpenBlock(BlockState state) {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        // Any block whose path ends in _open counts, whatever its namespace. isShut pairs this
        // with isPortcullis.
        return id != null && id.m_135815_().endsWith("_open");
    }

    /**
     * heart and why are null for portcullises found by the scan.
     */
    private record Shut(BlockPos pos, BlockPos heart, String why) {}

    /** The barred gate in the player's column at this position, within a block above or below. */
    private static Shut sampleAt(List<Shut> gates, Vec3 at) {
        // Floor, not truncation: x = -0.5 lies in block column -1.
        int px = Mth.m_14107_(at.f_82479_), pz = Mth.m_14107_(at.f_82481_), py = Mth.m_14107_(at.f_82480_);
        for (Shut s : gates) {
            BlockPos q = s.pos;
            // The first match in list order wins, so camp gates come before scanned ones.
            if (q.m_123341_() == px && q.m_123343_() == pz && py >= q.m_123342_() - 1 && py <= q.m_123342_() + 1) return s;
        }
        return null;
    }

    /**
     * Samples the straight path between two positions, so a player who moved past a gate in one tick is still caught.
     */
    private static Shut sweep(List<Shut> gates, Vec3 from, Vec3 to) {
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (dist < 0.05) return null; // barely moved
        // There is one sample per quarter block: a 1.0 block move gives 4 steps, sampled at 0.25,
        // 0.5 and 0.75. The cap of 160 covers 40 blocks at full density, and longer jumps are
        // sampled more coarsely.
        int steps = Math.min(SWEEP_MAX, (int) Math.ceil(dist / SWEEP_STEP));
        // The end point was already checked by sampleAt, and the start was last tick's position.
        for (int i = 1; i < steps; i++) { // interior points only
            double f = (double) i / steps;
            Shut s = sampleAt(gates, new Vec3(from.f_82479_ + dx * f, from.f_82480_ + dy * f, from.f_82481_ + dz * f));
            if (s != null) return s;
        }
        return null;
    }

    /**
     * Moves the player off the gate: back to the last safe spot if it is near and clear, else to free ground outward
     * from the gate, else around it, else (outside camps) on top of it; if none is found their motion is stopped.
     * A ridden mount is left behind.
     */
    private static void bounce(ServerLevel level, ServerPlayer p, Shut gate, List<Shut> all, Vec3 safe) {
        if (p.m_20159_()) p.m_8127_();
        // 4096 is 64 squared, so the safe spot is used only within 64 blocks. It is never used if
        // it lies in a barred gate's column.
        if (safe != null && safe.m_82557_(p.m_20182_()) < 4096 && standable(level, safe) && sampleAt(all, safe) == null) { put(p, safe); return; }

        Vec3 gc = Vec3.m_82512_(gate.pos);
        Vec3 out = outward(gate, gc, safe, p.m_20182_());
        // Step outward from the gate.
        if (out != null) {
            // Ten tries, from 1.5 to 6 blocks out, each searched near the player's height.
            for (double d = 1.5; d <= OUT_MAX; d += 0.5) {
                Vec3 at = footing(level, all, gc.f_82479_ + out.f_82479_ * d, gc.f_82481_ + out.f_82481_ * d, p.m_20186_());
                if (at != null) { put(p, at); return; }
            }
        }
        // Still nothing: try points around the gate at each radius, only in directions leaning outward.
        for (int r = 2; r <= OUT_MAX; r++)
            for (int i = 0; i < 16; i++) {
                double angle = Math.PI * 2 * i / 16;
                double dx = Math.cos(angle), dz = Math.sin(angle);
                // The 16 angles are 22.5 degrees apart over radii 2 to 6. A dot product of 0.2 or
                // less means more than about 78 degrees off outward. With no outward direction,
                // every angle is tried.
                if (out != null && dx * out.f_82479_ + dz * out.f_82481_ <= 0.2) continue;
                Vec3 at = footing(level, all, gc.f_82479_ + dx * r, gc.f_82481_ + dz * r, p.m_20186_());
                if (at != null) { put(p, at); return; }
            }
        // Gates outside camps: try above the gate.
        if (gate.heart == null) {
            for (int dy = 1; dy <= 8; dy++) {
                Vec3 up = new Vec3(gate.pos.m_123341_() + 0.5, gate.pos.m_123342_() + dy, gate.pos.m_123343_() + 0.5);
                if (standable(level, up)) { put(p, up); return; }
            }
        }
        // When nothing is found, the player stays where they are with zero motion, and the next
        // tick tries again.
        p.m_20256_(Vec3.f_82478_); p.f_19864_ = true;
        Draroza.LOGGER.debug("[Draroza] gate barrier found no safe spot for {}; stopped them instead", p.m_36316_().getName());
    }

    /**
     * Horizontal unit vector pointing away from the gate: toward the safe spot, else away from the camp heart, else
     * toward the player.
     */
    private static Vec3 outward(Shut gate, Vec3 gc, Vec3 safe, Vec3 now) {
        Vec3 d = safe == null ? null : flat(safe.f_82479_ - gc.f_82479_, safe.f_82481_ - gc.f_82481_);
        if (d == null && gate.heart != null) d = flat(gc.f_82479_ - (gate.heart.m_123341_() + 0.5), gc.f_82481_ - (gate.heart.m_123343_() + 0.5));
        if (d == null) d = flat(now.f_82479_ - gc.f_82479_, now.f_82481_ - gc.f_82481_);
        // Only camp gates get this last fallback, so outward can return null for found gates.
        if (d == null && gate.heart != null) d = new Vec3(1, 0, 0);
        return d;
    }

    private static Vec3 flat(double x, double z) {
        double len2 = x * x + z * z;
        // A horizontal length under 0.01 has no usable direction.
        if (len2 < 1.0E-4) return null;
        double len = Math.sqrt(len2);
        return new Vec3(x / len, 0, z / len);
    }

    /** A standable, gate-free spot in this column near the given height, or null. */
    private static Vec3 footing(ServerLevel level, List<Shut> gates, double x, double z, double nearY) {
        int bx = Mth.m_14107_(x), bz = Mth.m_14107_(z), by = Mth.m_14107_(nearY);
        // Highest candidate first.
        for (int dy = 2; dy >= -4; dy--) {
            Vec3 at = new Vec3(bx + 0.5, by + dy, bz + 0.5);
            if (standable(level, at) && sampleAt(gates, at) == null) return at;
        }
        return null;
    }

    private static void put(ServerPlayer p, Vec3 to) {
        p.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
        p.m_20256_(Vec3.f_82478_); p.f_19864_ = true;
    }

    /** Two body cells of passable space with a non-air block under the feet. */
    private static boolean standable(ServerLevel level, Vec3 at) {
        // Feet and head cells must be passable. The block beneath only needs to be non-air, not
        // collidable.
        BlockPos foot = BlockPos.m_274446_(at);
        if (!Chunks.ready(level, foot)) return false;
        return passable(level, foot) && passable(level, foot.m_7494_()) && !level.m_8055_(foot.m_7495_()).m_60795_();
    }

    /** Passable means air or a block with no collision shape. */
    private static boolean passable(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) return true;
        return state.m_60812_(level, pos).m_83281_();
    }
}
