package com.draroza.camps;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.draroza.Draroza;
import com.draroza.claims.RealmClaims;
import com.draroza.core.RealmState;
import com.draroza.realm.Realm;
import com.draroza.recruits.RecruitEncounters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dries007.tfc.util.climate.Climate;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Server-tick driven lifetime of camps.
 *
 * <ul>
 *   <li><b>Seeding</b> — sites new camps near the least-served player, up to
 *       the global cap.</li>
 *   <li><b>Building</b> — once a camp's anchor chunk is loaded and no player
 *       is close, its structure is built and stocked.</li>
 *   <li><b>Repopulation</b> — when a camp's repopulation time has come, its
 *       garrison is filled back up within the global and loaded budgets.</li>
 *   <li><b>Reconciliation</b> — drops ghost handles that stay missing from
 *       the world and leashes wanderers back home.</li>
 * </ul>
 *
 * Nothing runs without a server or with nobody online.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class CampLifecycle {

    private static int tick;
    private CampLifecycle() {}

    /** Consecutive misses per camp ghost, keyed {@code campId|uuid}; a ghost
     *  is dropped after {@link CampConfig#RECONCILE_STRIKES} misses. */
    private static final Map<String, Integer> MISSES = new HashMap<>();

    /** When each camp was first found loaded; cleared once it unloads. */
    private static final Map<String, Long> LOADED_SINCE = new HashMap<>();

    // -----------------------------------------------------------------------
    //  gate and defence passes run on their own cadences, separate from the
    //  main sweep below. Both touch loaded camps only.
    // -----------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Run on END only. ServerTickEvent fires for both phases, and counting both would double
        // every cadence.
        if (event.phase != TickEvent.Phase.END) return;
        if (++tick % CampConfig.GATE_TICKS == 0) gates();
        if (tick % CampConfig.DEFEND_TICKS == 0) defence();
        if (tick % CampConfig.SWEEP_TICKS != 0) return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        if (server.m_6846_().m_11314_().isEmpty()) return;

        long now = System.currentTimeMillis();
        RealmState rs = RealmState.get(server);
        CampState cs = CampState.get(server);

        try {
            CampBuilder.clearLeftoverGates(server, cs);

            // One shared headcount for this pass, read from the registry.
            int loadedBudget = loadedGhosts(cs);
            // Iterate over a copy, because perCamp can retire a camp and remove it from cs.camps
            // mid-loop.
            for (Camp c : new ArrayList<>(cs.camps.values())) {
                // The budget starts at the ghosts of all loaded camps and grows by each camp's new
                // recruits, so later camps see earlier spawns. If 10 ghosts are loaded and one
                // camp makes 3, the next camp is checked against 13. Retiring a camp during the
                // pass does not lower it.
                loadedBudget += perCamp(server, rs, cs, c, now, loadedBudget);
            }
            seed(server, rs, cs, now);
        } catch (Throwable t) {
            // Any failure ends the rest of this pass, seeding included. The orphan and contract
            // sweeps below still run.
            Draroza.LOGGER.warn("[Draroza] camp sweep failed: {}", t.toString());
        }

        // This sits past the sweep gate, so it runs only on ticks that are multiples of both
        // SWEEP_TICKS and ORPHAN_SWEEP_TICKS. With 100 and 250, that is every 500 ticks.
        if (tick % CampConfig.ORPHAN_SWEEP_TICKS == 0) orphanSweep(server, cs);
        CampContract.sweep(server, rs, cs, System.currentTimeMillis());
    }

    /** Gate upkeep on built camps whose anchor chunk is loaded. */
    private static void gates() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        if (server.m_6846_().m_11314_().isEmpty()) return;
        try {
            CampState cs = CampState.get(server);
            for (Camp c : cs.camps.values()) {
                if (!c.built || c.props.isEmpty()) continue;
                ServerLevel level = levelOf(server, c.dimension);
                if (level == null) continue;
                if (!level.m_46749_(new BlockPos(c.x, c.y, c.z))) continue;
                CampGate.sweep(level, c);
            }
        } catch (Throwable t) {
            Draroza.LOGGER.debug("[Draroza] camp gate pass failed: {}", t.toString());
        }
    }

    /** Memory pruning for every camp; occupation, raids and defence for
     *  built camps whose anchor chunk is loaded. */
    private static void defence() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        if (server.m_6846_().m_11314_().isEmpty()) return;
        try {
            CampState cs = CampState.get(server);
            long now = System.currentTimeMillis();
            for (Camp c : cs.camps.values()) {
                // Pruning comes before the built and loaded checks, so it runs for every camp.
                if (CampMemory.prune(server, c, now)) cs.m_77762_();
                if (!c.built) continue;
                ServerLevel level = levelOf(server, c.dimension);
                if (level == null) continue;
                if (!level.m_46749_(new BlockPos(c.x, c.y, c.z))) continue;
                CampOccupation.sweep(level, cs, c, now);
                CampRaids.prune(c, now);
                if (c.ghosts.isEmpty()) continue;
                CampDefence.sweep(level, c);
            }
        } catch (Throwable t) {
            Draroza.LOGGER.debug("[Draroza] camp defence pass failed: {}", t.toString());
        }
    }

    /**
     * Returns the recruits this camp has spawned this sweep so the caller can
     * hold a budget across the whole pass.
     */
    private static int perCamp(MinecraftServer server, RealmState rs, CampState cs, Camp c, long now,
                               int loadedBudget) {
        ServerLevel level = levelOf(server, c.dimension);
        if (level == null) {                       // dimension not available
            // Without a level, the entities and blocks are left in place and only the camp's state
            // is dropped.
            retire(server, cs, c, null);
            return 0;
        }

        // A camp standing on claimed land is doomed, and its owners are told.
        if (!c.doomed) {
            // Shifting by 4 turns block coordinates into chunk coordinates and floors negatives: x
            // = -17 gives chunk -2, x = 31 gives chunk 1.
            String owner = RealmClaims.ownerId(rs, c.dimension, c.x >> 4, c.z >> 4);
            if (owner != null) {
                c.doomed = true;
                c.doomedAtMs = now;
                cs.m_77762_();
                Realm r = rs.realm(owner);
                if (r != null) tellRealm(server, rs, r,
                        "\u00a76\u2691 Your banners have driven " + c.name + " from your land.");
            }
        }

        // ... so is a camp nobody has seen for too long.
        if (!c.doomed && CampConfig.CAMP_DECAY_MS != Long.MAX_VALUE
                && c.lastSeenMs > 0 && now - c.lastSeenMs > CampConfig.CAMP_DECAY_MS) {
            // Decay is off when CAMP_DECAY_MS is Long.MAX_VALUE. A camp whose lastSeenMs is still
            // 0 has never been seen and is never doomed by this rule.
            c.doomed = true;
            c.doomedAtMs = now;
            cs.m_77762_();
        }

        // A doomed camp is retired once nobody is close or its grace period
        // has run out.
        if (c.doomed) {
            boolean anyoneClose = CampSiting.anyPlayerWithin(server, c.dimension, c.x, c.z,
                    CampConfig.EVICT_NEARBY_RADIUS);
            // Retire as soon as nobody is within the eviction radius. Once the grace period has
            // passed, retire even with a player standing there.
            if (!anyoneClose || now - c.doomedAtMs >= CampConfig.EVICT_GRACE_MS) {
                retire(server, cs, c, level);
                return 0;
            }
        }

        boolean loaded = level.m_46749_(new BlockPos(c.x, c.y, c.z));
        if (!loaded) {
            // Unloading clears the settle timer, so reconciliation waits the full
            // RECONCILE_SETTLE_MS again after every reload.
            LOADED_SINCE.remove(c.id);
            return 0;
        }
        // Reconciliation waits until the camp has been loaded for a while.
        LOADED_SINCE.putIfAbsent(c.id, now);

        // lastSeenMs, which feeds decay, is refreshed only while the anchor is loaded and a player
        // is within SEEN_RADIUS.
        if (CampSiting.anyPlayerWithin(server, c.dimension, c.x, c.z, CampConfig.SEEN_RADIUS)) {
            c.lastSeenMs = now;
            cs.m_77762_();
        }

        // Build the camp, but only while no player is close.
        if (!c.built) {
            // Building is put off for as long as any player stays within BUILD_SHY_RADIUS.
            if (CampSiting.anyPlayerWithin(server, c.dimension, c.x, c.z, CampConfig.BUILD_SHY_RADIUS))
                return 0;
            // A camp that already has ghosts builds without consulting the cap.
            if (c.ghosts.isEmpty() && !cs.roomForAnotherCamp()) return 0;
            // A null result retires the camp and WAIT retries next sweep. Any other result goes on
            // to repopulate in this same sweep.
            CampBuilder.Result r = materialise(level, cs, c);
            if (r == null) { retire(server, cs, c, level); return 0; }
            if (r == CampBuilder.Result.WAIT) return 0;     // not this sweep, try again
        }

        // Repopulation.
        int made = repopulate(level, rs, cs, c, now, loadedBudget);

        // Reconciliation and leashing.
        reconcile(level, cs, c, now);
        leash(level, cs, c);
        return made;
    }

    /** Fit the camp to its ground and build it. {@code null} means retire
     *  the camp; {@code WAIT} means not this sweep, try again. */
    private static CampBuilder.Result materialise(ServerLevel level, CampState cs, Camp c) {
        int real = CampBuilder.groundY(level, c.x, c.z, c.y);
        if (real == Integer.MIN_VALUE) return null;     // no ground found
        if (real <= level.m_141937_() + 1) return null; // ground at the bottom of the world
        // Drift of up to 2 blocks is tolerated. A stored y of 64 stays put for ground at 66, but
        // ground at 67 re-anchors the camp to 67.
        if (Math.abs(real - c.y) > 2) {
            Draroza.LOGGER.debug("[Draroza] {} re-anchored y {} -> {}", c.name, c.y, real);
            c.y = real;
        }
        // Too close to sea level.
        if (real < level.m_5736_() + CampConfig.SEA_CLEARANCE) return null;
        // The climate is sampled at c.y, which can sit up to 2 blocks off the ground. Both bounds
        // are inclusive, and any failure skips the check rather than retiring the camp.
        try {
            float t = Climate.getAverageTemperature(level, new BlockPos(c.x, c.y, c.z));
            if (t < CampConfig.CLIMATE_MIN || t > CampConfig.CLIMATE_MAX) return null;
        } catch (Throwable ignored) { /* no climate data — skip the check */ }
        CampBuilder.Result r = CampBuilder.build(level, c);
        if (r == CampBuilder.Result.WAIT) return r;
        // The camp is marked built, and its loot stocked, only when the build did not ask to wait.
        c.built = true;
        CampLoot.stock(level, c);
        cs.m_77762_();
        return r;
    }

    /** Fill the garrison back up once the camp's repopulation time has come,
     *  within the global and loaded budgets. Returns the recruits made. */
    private static int repopulate(ServerLevel level, RealmState rs, CampState cs, Camp c, long now,
                                  int loadedBudget) {
        // A repopulateAtMs of 0 means nothing is pending.
        if (c.repopulateAtMs != 0 && now >= c.repopulateAtMs) {
            if (cs.totalGhosts() >= CampConfig.GLOBAL_CAMP_RECRUITS) return 0;
            if (loadedBudget >= CampConfig.LOADED_CAMP_RECRUITS) return 0;
            // No spawning with a player nearby, unless they have overstayed.
            if (CampSiting.anyPlayerWithin(level.m_7654_(), c.dimension, c.x, c.z, CampConfig.NO_POP_RADIUS)
                    && !CampOccupation.overstayed(level, c, now)) return 0;
            int made = CampPopulation.fill(level, rs, cs, c, now);
            // The gate is rehung and the loot restocked only when at least one recruit was
            // actually made.
            if (made > 0) { CampGate.rehang(level, c); CampLoot.restock(level, c); cs.m_77762_(); }
            // Full again: no repopulation pending.
            if (c.ghosts.size() >= c.size) c.repopulateAtMs = 0;
            return made;
        }
        return 0;
    }

    private static void reconcile(ServerLevel level, CampState cs, Camp c, long now) {
        Long since = LOADED_SINCE.get(c.id);
        if (since == null || now - since < CampConfig.RECONCILE_SETTLE_MS) return;
        // The whole leash area must be loaded before a missing ghost counts.
        if (!level.m_151572_(c.x - CampConfig.LEASH_RADIUS, c.z - CampConfig.LEASH_RADIUS,
                c.x + CampConfig.LEASH_RADIUS, c.z + CampConfig.LEASH_RADIUS)) return;

        boolean changed = false;
        // Iterate over a copy, because strikes remove ghosts from c.ghosts inside the loop.
        for (UUID g : new ArrayList<>(c.ghosts)) {
            String key = c.id + "|" + g;
            // Lent ghosts are never counted as missing.
            if (level.m_8791_(g) == null && !CampContract.isLent(cs, c.id, g)) {
                // Misses must be consecutive sweeps. With RECONCILE_STRIKES of 3, a ghost absent
                // on three sweeps in a row is dropped. The counts live only in this static map.
                int n = MISSES.merge(key, 1, Integer::sum);
                if (n >= CampConfig.RECONCILE_STRIKES) {
                    c.ghosts.remove(g);
                    MISSES.remove(key);
                    changed = true;
                }
            } else {
                MISSES.remove(key);       // one clean observation clears the slate
            }
        }
        if (changed) {
            // The whole tribe is gone: schedule the replacements.
            if (c.ghosts.isEmpty() && c.repopulateAtMs == 0) {
                // Only losing the whole garrison schedules a respawn. Partial losses leave the
                // camp short until something else sets repopulateAtMs.
                c.repopulateAtMs = now + CampEvents.respawnDelay(c);
            }
            cs.m_77762_();
        }
    }

    /** Teleport ghosts that strayed beyond the leash radius back to the
     *  surface at the camp's centre. */
    private static void leash(ServerLevel level, CampState cs, Camp c) {
        // Use long so that squaring the radius and the offsets cannot overflow int.
        long r2 = (long) CampConfig.LEASH_RADIUS * CampConfig.LEASH_RADIUS;
        for (UUID g : c.ghosts) {
            // Lent ghosts are left where they are.
            if (CampContract.isLent(cs, c.id, g)) continue;
            Entity e = level.m_8791_(g);
            if (!(e instanceof AbstractRecruitEntity r)) continue;
            long dx = r.m_146903_() - c.x, dz = r.m_146907_() - c.z;
            if (dx * dx + dz * dz <= r2) continue;

            BlockPos home = new BlockPos(c.x,
                    level.m_6924_(Heightmap.Types.WORLD_SURFACE, c.x, c.z), c.z);
            // Centre of the surface block above the anchor.
            r.m_6021_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5);
            // The stance is reapplied at the new position after the teleport.
            CampPopulation.stance(r, c, home);
        }
    }

    // -----------------------------------------------------------------------
    //  seeding
    // -----------------------------------------------------------------------

    private static void seed(MinecraftServer server, RealmState rs, CampState cs, long now) {
        if (now - cs.lastSitedMs < CampConfig.SITE_COOLDOWN_MS) return;
        if (cs.camps.size() >= CampConfig.GLOBAL_CAMP_CAP) return;
        if (!cs.roomForAnotherCamp()) return;

        // Anchor on the player with the fewest camps nearby, below the target;
        // ties are broken at random.
        ServerPlayer anchor = null;
        int fewest = Integer.MAX_VALUE;
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            int near = campsWithin(cs, p, CampConfig.RING_MAX);
            // Players already at the target are skipped. If all of them are, nothing is sited this
            // sweep.
            if (near >= CampConfig.CAMPS_NEAR_PLAYER_TARGET) continue;
            // Each tie replaces the current pick with a fresh coin flip, so the last tied player
            // is favoured. With three players tied, the chances are 1/4, 1/4 and 1/2.
            if (near > fewest || (near == fewest && Math.random() >= 0.5)) continue;
            fewest = near;
            anchor = p;
        }
        if (anchor == null) return;

        Camp c = CampSiting.find(server, rs, cs, anchor);
        if (c != null) {
            Draroza.LOGGER.info("[Draroza] sited {} at {} {} {} ({}, size {})",
                    c.name, c.x, c.y, c.z, c.hostile() ? "hostile" : "neutral", c.size);
        }
    }

    /** How many camps in the player's dimension lie within {@code radius}
     *  blocks of the player, horizontally. */
    private static int campsWithin(CampState cs, ServerPlayer p, int radius) {
        // The dimension id is compared as the same resource-location string that levelOf matches.
        String dim = p.m_9236_().m_46472_().m_135782_().toString();
        long r2 = (long) radius * radius;
        int n = 0;
        for (Camp c : cs.camps.values()) {
            if (!c.dimension.equals(dim)) continue;
            long dx = c.x - p.m_146903_(), dz = c.z - p.m_146907_();
            if (dx * dx + dz * dz <= r2) n++;
        }
        return n;
    }

    // -----------------------------------------------------------------------
    //  retirement
    // -----------------------------------------------------------------------

    /**
     * Take a camp out of the world and out of the save. With a level, its
     * loaded ghosts are discarded and its blocks stripped; all in-memory
     * state kept for the camp is forgotten.
     */
    public static void retire(MinecraftServer server, CampState cs, Camp c, ServerLevel level) {
        if (level != null) {
            for (UUID g : new ArrayList<>(c.ghosts)) {
                Entity e = level.m_8791_(g);
                // Only ghosts loaded right now are discarded. Unloaded ones keep their camp tag
                // and are removed by the orphan sweep once they load, since their camp is gone by
                // then.
                if (e != null) e.m_146870_();
            }
            CampBuilder.strip(level, c);
        }
        c.ghosts.clear();
        CampTeams.remove(server, c);
        cs.camps.remove(c.id);
        LOADED_SINCE.remove(c.id);
        CampGate.forget(c.id);
        CampOccupation.forget(c.id);
        CampRaids.prune(c, Long.MAX_VALUE);
        CampPopulation.forget(c.id);
        CampFabric.forget(c.id);
        // The "|" keeps the prefix exact: retiring camp "a1" must not clear the miss counts of
        // camp "a10", whose keys start "a10|".
        MISSES.keySet().removeIf(k -> k.startsWith(c.id + "|"));
        cs.m_77762_();
        Draroza.LOGGER.info("[Draroza] retired camp {} ({})", c.name, c.id);
    }

    // -----------------------------------------------------------------------
    //  orphan sweep
    // -----------------------------------------------------------------------

    /** Discard every loaded recruit tagged as a camp member whose camp no
     *  longer exists, then cull deserters. */
    private static void orphanSweep(MinecraftServer server, CampState cs) {
        int killed = 0;
        // Collect first, discard after, so the entity list is not changed
        // while it is being walked.
        List<Entity> doomed = new ArrayList<>();
        for (ServerLevel level : server.m_129785_()) {
            // The list is reused for each level and must be emptied before the next one is walked.
            doomed.clear();
            for (Entity e : level.m_8583_()) {                  // all loaded entities
                if (!(e instanceof AbstractRecruitEntity)) continue;
                if (!e.getPersistentData().m_128441_(Camps.TAG_CAMP)) continue;
                // A tagged recruit whose camp id no longer resolves is an orphan.
                if (cs.byId(Camps.campIdOf(e)) != null) continue;
                doomed.add(e);
            }
            for (Entity e : doomed) { e.m_146870_(); killed++; }
        }
        if (killed > 0) Draroza.LOGGER.info("[Draroza] orphan sweep discarded {} camp members", killed);
        RecruitEncounters.cullDeserters(server);
    }

    // -----------------------------------------------------------------------

    /** The level for a dimension id, or null. */
    static ServerLevel levelOf(MinecraftServer server, String dim) {
        for (ServerLevel l : server.m_129785_()) {
            if (l.m_46472_().m_135782_().toString().equals(dim)) return l;
        }
        return null;
    }

    /** Ghosts of camps whose anchor chunk is loaded, counted from the
     *  registry. */
    static int loadedGhosts(CampState cs) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return 0;
        int n = 0;
        for (Camp c : cs.camps.values()) {
            ServerLevel l = levelOf(server, c.dimension);
            if (l != null && l.m_46749_(new BlockPos(c.x, c.y, c.z))) n += c.ghosts.size();
        }
        return n;
    }

    private static void tellRealm(MinecraftServer server, RealmState rs, Realm r, String msg) {
        Component text = Component.m_237113_(msg);
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // A player with no realm maps to null and never matches.
            if (r.id.equals(rs.playerRealm.get(p.m_20148_()))) p.m_213846_(text);
        }
    }
}
