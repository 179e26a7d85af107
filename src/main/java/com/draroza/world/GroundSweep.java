package com.draroza.world;

import com.draroza.Draroza;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * A timed sweep of stale ground entities: at most once a minute, any dropped item, XP orb, or
 * pyroclastic bomb that has been seen for at least three minutes is removed.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class GroundSweep {

    private GroundSweep() {}

    private static final long SWEEP_INTERVAL_MS = 60_000L;
    private static final long MIN_AGE_MS = 3 * 60_000L;
    private static final boolean CLEAR_ITEMS = true;
    private static final boolean CLEAR_XP    = true;

    // Extra entity registry ids to sweep beyond item + XP. Exact-id set, empty => nothing extra.
    private static final Set<String> EXTRA_TYPES = Set.of("tfcthermaldeposits:pyroclastic_bomb");

    // Server-side memory of when each candidate was first seen, by entity id.
    private static final Map<Integer, Long> FIRST_SEEN = new HashMap<>();
    private static long lastSweepMs = 0;
    private static int tick = 0;

    @SubscribeEvent
    public static void onServerTick(final TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // check every 200 ticks; the sweep itself runs at most once per interval
        if (++tick % 200 != 0) {
            return;
        }
        final long now = System.currentTimeMillis();
        // At 20 ticks per second the check runs every 10 s, so sweeps fall 60–70 s apart.
        // lastSweepMs starts at 0, so the first check always sweeps.
        if (now - lastSweepMs < SWEEP_INTERVAL_MS) {
            return;
        }
        lastSweepMs = now;

        final MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }

        final Set<Integer> alive = new HashSet<>();
        final List<Entity> doomed = new ArrayList<>();
        for (final ServerLevel level : server.m_129785_()) {
            for (final Entity e : level.m_8583_()) {
                if (!sweepable(e)) {
                    continue;
                }
                final int id = e.m_19879_();
                alive.add(id);
                // Age counts from the first sweep that saw the entity, not from when it landed.
                // With sweeps about a minute apart, an item goes roughly 3 to 5 minutes after it
                // dropped.
                final long since = FIRST_SEEN.computeIfAbsent(id, k -> now);
                if (now - since >= MIN_AGE_MS) {
                    doomed.add(e);
                }
            }
        }

        // an entity first seen and then picked up / burned / collected is simply no longer alive: its
        // memory leaves with it, so the map stays as small as the loot currently on the ground
        FIRST_SEEN.keySet().retainAll(alive);

        for (final Entity e : doomed) {
            // discard() is the quiet removal: no drops, no death chatter, no particles.
            e.m_146870_();
            // retainAll has already run, so this is where a swept entity's id leaves the map.
            FIRST_SEEN.remove(e.m_19879_());
        }
        if (!doomed.isEmpty()) {
            Draroza.LOGGER.info("[Draroza] ground sweep: cleared {} stale entity/entities.", doomed.size());
        }
    }

    /** A dropped item, an XP orb, or an entity whose type id is in {@link #EXTRA_TYPES}; nothing else. */
    private static boolean sweepable(final Entity e) {
        // This is reached only if both flags are set false and EXTRA_TYPES is empty; with the
        // constants as set it never returns here.
        if (!(CLEAR_ITEMS || CLEAR_XP) && EXTRA_TYPES.isEmpty()) {
            return false;
        }
        if (CLEAR_ITEMS && e instanceof ItemEntity) {
            return true;
        }
        if (CLEAR_XP && e instanceof ExperienceOrb) {
            return true;
        }
        if (EXTRA_TYPES.isEmpty()) {
            return false;
        }
        // The registry lookup happens only for entities that are neither items nor orbs. The match
        // is on the exact string, namespace included.
        final String id = BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()).toString();
        return EXTRA_TYPES.contains(id);
    }
}
