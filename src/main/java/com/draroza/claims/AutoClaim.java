package com.draroza.claims;

import com.draroza.core.ItemCosts;
import com.draroza.core.PlayerData;
import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;
import com.draroza.realm.Capacity;
import com.draroza.realm.ChunkRef;
import com.draroza.realm.Realm;
import com.draroza.realm.RealmCommands;
import com.draroza.realm.Realms;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Autoclaim and autocontest: the officer walks and the standard follows.
 *
 * <h2>How it watches</h2>
 * Every {@link #POLL_TICKS} ticks rather than every tick. The player's chunk
 * is compared against the one it was at last visit, so standing still costs
 * nothing.
 *
 * <h2>What it stops at</h2>
 * It claims only when the capacity check passes and the player can pay the
 * claim bill, and contests only when the contest check passes. Once it
 * grumbles about a thing it stays quiet for {@link #GRIPE_MS}.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class AutoClaim {
    public static final String TAG_AUTOCLAIM = "wsAutoClaim";
    public static final String TAG_AUTOCONTEST = "wsAutoContest";

    private static final int POLL_TICKS = 10;
    private static final long GRIPE_MS = 8000;

    private AutoClaim() {}

    /**
     * Counts server ticks only to space out the polls.
     */
    private static int tick = 0;
    /** player → where they stood at the last visit. */
    private static final Map<UUID, String> LAST_CHUNK = new HashMap<>();
    /** player → when they were last told what was wrong. */
    private static final Map<UUID, Long> LAST_GRIPE = new HashMap<>();

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts, so each server tick adds one to the counter, not two.
        if (event.phase != TickEvent.Phase.END) return;
        // Every 10th tick, i.e. twice a second at 20 ticks a second.
        if (++tick % POLL_TICKS != 0) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || server.m_6846_().m_11314_().isEmpty()) return;

        RealmState st = RealmState.get(server);
        long now = System.currentTimeMillis();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            boolean wantClaim = PlayerData.getBoolean(p, TAG_AUTOCLAIM);
            boolean wantContest = PlayerData.getBoolean(p, TAG_AUTOCONTEST);
            if (!wantClaim && !wantContest) continue;

            String dim = p.m_9236_().m_46472_().m_135782_().toString();
            // Shifting right by 4 floors toward negative infinity, so block x = -1 lies in chunk
            // -1, not 0.
            int cx = p.m_20183_().m_123341_() >> 4, cz = p.m_20183_().m_123343_() >> 4;
            String key = dim + ";" + cx + ";" + cz;
            // Skips the player until they enter a different chunk.
            if (key.equals(LAST_CHUNK.get(p.m_20148_()))) continue;   // the common, quiet case
            // Recorded before any check, so a chunk that was refused or failed is not tried again
            // until the player leaves and comes back.
            LAST_CHUNK.put(p.m_20148_(), key);

            Realm mine = st.realmOf(p.m_20148_());
            // Only officers holding the "claim" right act; others are still tracked but nothing
            // happens.
            if (mine == null || !Realms.isOfficer(mine, p.m_20148_())
                    || !Realms.can(mine, p.m_20148_(), "claim")) continue;

            Realm owner = RealmClaims.owner(st, dim, cx, cz);
            if (owner == null) {
                if (wantClaim) tryClaim(st, p, mine, dim, cx, cz, now);
            } else if (wantContest && !owner.id.equals(mine.id)) {
                tryContest(st, p, mine, owner, dim, cx, cz, now);
            }
        }
    }

    /** Claims the chunk if capacity allows it and the player can pay the bill. */
    private static void tryClaim(RealmState st, ServerPlayer p, Realm mine, String dim, int cx, int cz, long now) {
        Capacity.Gate gate = Capacity.check(st, mine, dim, cx, cz);
        if (!gate.ok()) {
            gripe(p, now, "§7Autoclaim: §f" + gate.reason());
            return;
        }
        // The bill is only worked out once capacity has passed.
        List<DrarozaConfig.Cost> bill = RealmCommands.claimBill(mine, dim, cx, cz);
        if (!ItemCosts.has(p, bill)) {
            gripe(p, now, "§7Autoclaim: this chunk costs §f" + ItemCosts.describe(bill)
                    + "§7 and you are short §f" + ItemCosts.missing(p, bill) + "§7.");
            return;
        }
        // Items are taken before the chunk is added, and only after ItemCosts.has succeeded.
        ItemCosts.consume(p, bill);
        mine.territory.add(new ChunkRef(dim, cx, cz));
        st.m_77762_();
        p.m_213846_(Component.m_237113_("§a⚑ Claimed this chunk for §e" + mine.displayName
                + "§a. §7(" + Capacity.claimed(mine) + "/" + Capacity.claimLimit(st, mine) + ")"));
    }

    /** Takes the chunk from its owner if the contest rules allow it. */
    private static void tryContest(RealmState st, ServerPlayer p, Realm mine, Realm owner, String dim, int cx, int cz, long now) {
        Contest.Result r = Contest.check(st, mine, dim, cx, cz);
        if (!r.ok()) {
            gripe(p, now, "§7Autocontest: §f" + r.reason());
            return;
        }
        Contest.take(st, mine, owner, dim, cx, cz);
        p.m_213846_(Component.m_237113_("§c⚔ Taken from §e" + owner.displayName
                + "§c — this ground is yours while the war lasts."));
    }

    private static void gripe(ServerPlayer p, long now, String msg) {
        Long last = LAST_GRIPE.get(p.m_20148_());
        // At most one message per player every GRIPE_MS (8 s), shared by claim and contest;
        // messages inside the window are dropped, not queued.
        if (last != null && now - last < GRIPE_MS) return;
        LAST_GRIPE.put(p.m_20148_(), now);
        p.m_213846_(Component.m_237113_(msg));
    }

    /**
     * After this the player's next poll counts as a chunk change, and a gripe may be sent at once.
     */
    public static void forget(UUID player) { LAST_CHUNK.remove(player); LAST_GRIPE.remove(player); }
}
