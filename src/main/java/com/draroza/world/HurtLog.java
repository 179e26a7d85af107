/*
 * Tallies damage that players take with no attacker or direct source, per player and damage type,
 * and logs one line per player every 1200 server ticks and at that player's logout. onHurt fills
 * three static maps keyed by player UUID; flush removes all three entries together and logs only
 * when each is present, so every flush restarts the tally.
 */
package com.draroza.world;

import com.draroza.Draroza;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Records the damage players take from the world itself (no attacker and no
 * direct source) and prints a summary per player to the server log once a
 * minute, and at logout.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class HurtLog {
    private HurtLog() {}

    private static final int FLUSH_TICKS = 20 * 60; // once a minute

    /** player → damage type → [hit count, damage before armour] */
    private static final Map<UUID, Map<String, float[]>> HITS = new HashMap<>();
    /**
     * Overwritten on each hit, so the logged name and position are those of the latest hit in the
     * window.
     */
    private static final Map<UUID, String> NAMES = new HashMap<>();
    private static final Map<UUID, BlockPos> WHERE = new HashMap<>();

    private static int tick = 0;

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        float amount = event.getAmount();
        // Written as a negated comparison so that zero, negative and NaN amounts are all skipped.
        if (!(amount > 0)) return;

        DamageSource src = event.getSource();
        // Only the world's hits: nothing caused or delivered them.
        if (src.m_7639_() != null || src.m_7640_() != null) return;

        String type = src.m_269150_().m_203543_()
            .map(k -> k.m_135782_()).map(ResourceLocation::toString)
            .orElse(src.m_19385_());

        UUID id = p.m_20148_();
        // Slots are created lazily; LinkedHashMap keeps damage types in first-seen order, which is
        // the order they appear in the log line.
        HITS.computeIfAbsent(id, k -> new LinkedHashMap<>())
            .computeIfAbsent(type, k -> new float[2]);
        float[] t = HITS.get(id).get(type);
        // Slot 0 counts hits and slot 1 sums amounts: hits of 2.0 and 3.5 give [2, 5.5].
        t[0] += 1f;
        t[1] += amount;
        NAMES.put(id, p.m_36316_().getName());
        WHERE.put(id, p.m_20183_());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (++tick % FLUSH_TICKS != 0) return;
        // Keys are copied first because flush removes from HITS while the loop runs.
        for (UUID id : HITS.keySet().toArray(new UUID[0])) flush(id);
    }

    /** Don't lose the collected hits at logout. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        flush(event.getEntity().m_20148_());
    }

    private static void flush(UUID id) {
        Map<String, float[]> t = HITS.remove(id);
        String name = NAMES.remove(id);
        BlockPos at = WHERE.remove(id);
        if (t == null || t.isEmpty() || name == null || at == null) return;

        StringJoiner line = new StringJoiner(", ");
        // Locale.ROOT fixes the decimal point, so a slot of [2, 5.5] prints as "x2 = 5.5".
        t.forEach((type, v) -> line.add(type + " x" + (int) v[0]
            + " = " + String.format(Locale.ROOT, "%.1f", v[1])));

        Draroza.LOGGER.info("[Draroza] hurt {} at {} {} {} (last minute, before armour): {}",
            name, at.m_123341_(), at.m_123342_(), at.m_123343_(), line);
    }
}
