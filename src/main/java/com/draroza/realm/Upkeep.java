package com.draroza.realm;

import com.draroza.Draroza;
import com.draroza.core.Chat;
import com.draroza.core.News;
import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;
import com.draroza.diplomacy.Terms;
import com.draroza.war.Wars;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Upkeep &amp; dormancy: the cost of holding a realm.
 *
 * <p>A realm whose members stop showing up decays: first its expansion is
 * locked, then its frontier crumbles, and finally, if it stays abandoned, the
 * realm itself passes into history. All of this is driven by the real time
 * stamped on every realm ({@link Realm#lastActiveMs}) and swept once a
 * minute. See {@link DrarozaConfig} for the thresholds.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class Upkeep {

    private Upkeep() {}

    /**
     * 24 × 3,600,000 ms.
     */
    private static final long DAY_MS = 86_400_000L;

    /** Server tick counter; the sweep runs every 1200 ticks. */
    private static int tick = 0;

    /** On server start, advance every realm's {@link Realm#lastActiveMs} by
     *  how long the server was down, so downtime never counts as neglect. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        RealmState st = RealmState.get(server);
        long now = System.currentTimeMillis();
        // Without a watermark, as on the very first start, there is no credit.
        long downtime = st.lastSeenMs > 0 ? now - st.lastSeenMs : 0L;
        // The sweep stamps lastSeenMs every minute, so shorter gaps are normal and are not
        // credited. A clock set back gives negative downtime and no credit. Example: three hours
        // down adds 10,800,000 ms to each stamped realm and logs 180 min.
        if (downtime > 60_000L) {
            for (Realm r : st.realms.values()) {
                // Unstamped realms (0) are left for assess to stamp.
                if (r.lastActiveMs > 0) r.lastActiveMs += downtime;
            }
            Draroza.LOGGER.info("[Draroza] server was down {} min — upkeep clocks advanced so nobody decays for it.",
                    downtime / 60_000L);
        }
        st.lastSeenMs = now;
        st.m_77762_();
    }

    /** A member logging in counts as presence; if the realm was neglected,
     *  tell them what it cost. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        RealmState st = RealmState.get(p.f_8924_);
        Realm r = st.realmOf(p.m_20148_());
        if (r == null) return;
        // Snapshot the neglect counters before touch() resets them.
        int counted = r.delinquencyDays;
        int lost = r.neglectLost;
        // Whole days, rounded down: 47 hours away reports 1.
        int away = r.lastActiveMs > 0 ? (int) ((System.currentTimeMillis() - r.lastActiveMs) / DAY_MS) : 0;
        touch(st, r);
        stampSeen(st, r, p.m_20148_());

        if (counted > 0 || lost > 0) {
            welcomeBack(p, st, r, away, counted, lost);
        }

        // Members allowed to invite hear about pending petitions.
        if (!r.petitions.isEmpty() && Realms.can(r, p.m_20148_(), Realms.P_INVITE)) {
            int n = r.petitions.size();
            p.m_213846_(Chat.row(
                    "\u00a76\u2709 \u00a7f" + n + (n == 1 ? "\u00a76 petition awaits"
                            : "\u00a76 petitions await") + " your court.",
                    Chat.button("read", "/realm court petitions", "Who asks to join", Chat.YES)));
        }
    }

    /**
     * Tells a returning member how long the realm stood untended, how many
     * chunks it lost and whether its expansion is still locked, then clears
     * the lost-chunk count.
     */
    private static void welcomeBack(ServerPlayer p, RealmState st, Realm r, int idle, int counted, int lost) {
        StringBuilder sb = new StringBuilder();
        sb.append("\u00a76\u26a0 \u00a7e").append(r.displayName).append("\u00a76");
        if (idle > 0) {
            sb.append(" stood untended for \u00a7f").append(idle)
              .append(idle == 1 ? " day\u00a76." : " days\u00a76.");
        } else {
            sb.append(" was neglected.");
        }
        if (lost > 0) {
            sb.append(" \u00a7c").append(lost).append(lost == 1 ? " chunk" : " chunks")
              .append(" of its frontier crumbled away.");
        }
        // The count stood one short of the dissolve threshold.
        if (counted >= DrarozaConfig.DELINQUENCY_DISSOLVE_DAYS - 1) {
            // One more day would have dissolved it.
            sb.append(" \u00a74It stood at the brink of ruin.");
        }
        p.m_213846_(Component.m_237113_(sb.toString()));

        // Expansion lock: report the hours left.
        long now = System.currentTimeMillis();
        // If the lock was set while everyone was away, the touch() above has just started the
        // penance, so this first login reports its full length.
        if (r.expansionLocked && r.expansionLockUntilMs > now) {
            // Hours round down with a floor of 1, so both 90 minutes and 10 minutes left show
            // "1h".
            p.m_213846_(Component.m_237113_("\u00a77Its expansion stays locked for another \u00a7f"
                    + Math.max(1, (r.expansionLockUntilMs - now) / (3600L * 1000L))
                    + "h\u00a77 \u2014 neglect is not undone the moment somebody returns."));
        }
        // The loss has been reported; reset the count.
        if (lost > 0) { r.neglectLost = 0; st.setDirtySoft(); }
    }

    /** Stamps a member's last-seen time, at most once a minute per member. */
    public static void stampSeen(RealmState st, Realm r, UUID uuid) {
        Member m = r.members.get(uuid);
        if (m == null) return;
        long now = System.currentTimeMillis();
        // Less than a minute since the last stamp leaves both the stamp and the dirty flag
        // untouched.
        if (now - m.lastSeenMs < 60_000L) return;
        m.lastSeenMs = now;
        st.setDirtySoft();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Only the END phase counts, giving one count per tick. 1200 ticks is a minute only at 20
        // ticks per second, so a lagging server sweeps less often.
        if (++tick % 1200 != 0) return;  // one real minute
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        RealmState st = RealmState.get(server);
        // Every online member keeps their realm active.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // Touching before assess means a realm with anyone online is never judged idle in the
            // same sweep.
            Realm r = st.realmOf(p.m_20148_());
            if (r != null) {
                touch(st, r);
                stampSeen(st, r, p.m_20148_());
            }
        }
        long nowMs = System.currentTimeMillis();
        Terms.sweep(st, nowMs);
        // Watermark for the downtime credit applied at the next server start.
        st.lastSeenMs = nowMs;
        assess(server, st, nowMs);
    }

    /** Any touch on a realm counts as presence. Also starts, and later lifts,
     *  the expansion-lock penance. */
    public static void touch(RealmState st, Realm r) {
        long now = System.currentTimeMillis();
        r.lastActiveMs = now;
        // Resetting this makes assess count idle days from 0 again.
        r.delinquencyDays = 0;
        if (r.expansionLocked) {
            // The penance clock starts at the first touch after the lock.
            if (r.expansionLockUntilMs == 0L) {
                r.expansionLockUntilMs = now + DrarozaConfig.EXPANSION_LOCK_PENANCE_MS;
            } else if (now >= r.expansionLockUntilMs) {
                r.expansionLocked = false;
                r.expansionLockUntilMs = 0L;
            }
        }
        st.setDirtySoft();
    }

    private static void assess(MinecraftServer server, RealmState st, long now) {
        List<Realm> dissolving = new ArrayList<>();
        boolean changed = false;
        for (Realm r : st.realms.values()) {
            // Stamping here and skipping means a fresh realm starts its idle clock now and is not
            // judged on this sweep.
            if (r.lastActiveMs == 0L) {
                // Never stamped: treat it as active from now on.
                r.lastActiveMs = now;
                changed = true;
                continue;
            }
            // Example: 50 hours idle beyond the grace gives 180,000,000 / 86,400,000 = 2 days.
            // Anything under the grace gives 0.
            int days = (int) Math.max(0, (now - r.lastActiveMs - DrarozaConfig.UPKEEP_GRACE_MS) / DAY_MS);
            // Penalties fire once per change in the day count, not every minute.
            if (days == r.delinquencyDays) continue;   // nothing new to enforce today
            r.delinquencyDays = days;
            changed = true;

            if (days >= DrarozaConfig.DELINQUENCY_DISSOLVE_DAYS) {
                // A realm at war is not dissolved.
                if (Wars.isRealmInAnyWar(st, r.id)) {
                    Draroza.LOGGER.info("[Draroza] upkeep: {} is {}d idle but at war -- dissolution deferred.",
                            r.id, days);
                    continue;
                }
                // Disbanding waits until the loop has finished walking st.realms.
                dissolving.add(r);
            } else {
                // The lock and the chunk loss are separate checks, so a count past both thresholds
                // does both. The news goes out once, because expansionLocked stays set until a
                // touch after the penance lifts it.
                if (days >= DrarozaConfig.DELINQUENCY_LOCK_DAYS && !r.expansionLocked) {
                    r.expansionLocked = true;
                    r.expansionLockUntilMs = 0L; // penance starts at the next touch
                    News.history("\u26a0  A Realm Neglected",
                            "**" + r.displayName + "** has stood unattended for **" + days
                                    + "** days — its expansion is locked.", 0xE67E22);
                }
                if (days >= DrarozaConfig.DELINQUENCY_PURGE_DAYS) {
                    // Purge the outlying chunks.
                    int purged = shrink(r, Math.max(1, r.territory.size() / 10));
                    r.neglectLost += purged;
                    if (purged > 0) Draroza.LOGGER.info("[Draroza] upkeep: purged {} chunk(s) from {} ({}d idle).",
                            purged, r.id, days);
                } else if (days >= DrarozaConfig.DELINQUENCY_DECAY_DAYS) {
                    r.neglectLost += shrink(r, 1);      // decay: shave the fringe
                }
            }
        }
        for (Realm r : dissolving) {
            News.history("\u2620  A Realm Has Fallen",
                    "**" + r.displayName + "** stood abandoned for **"
                            + DrarozaConfig.DELINQUENCY_DISSOLVE_DAYS + "** days and passes into history.", 0x33_33_33);
            News.told(r.id);
            Draroza.LOGGER.info("[Draroza] upkeep: dissolving abandoned realm {}.", r.id);
            Realms.disband(st, r);
            changed = true;
        }
        if (changed) st.m_77762_();
    }

    /** Remove up to {@code n} chunks farthest from the capital, never the capital itself.
     *  Returns how many were actually removed. */
    private static int shrink(Realm r, int n) {
        // The last remaining chunk is always kept, and so is the capital.
        if (r.territory.size() <= 1) return 0;
        List<ChunkRef> sorted = new ArrayList<>(r.territory);
        // Farthest from the capital first (Chebyshev distance in chunks; same dimension only).
        sorted.sort((a, b) -> Integer.compare(dist(r, b), dist(r, a)));
        int removed = 0;
        for (ChunkRef c : sorted) {
            if (removed >= n || r.territory.size() <= 1) break;
            if (r.capital != null && c.dimension.equals(r.capital.dimension)
                    && c.x == r.capital.chunkX && c.z == r.capital.chunkZ) continue;  // spare the capital
            r.territory.remove(c);
            removed++;
        }
        return removed;
    }

    private static int dist(Realm r, ChunkRef c) {
        if (r.capital == null || !c.dimension.equals(r.capital.dimension)) return Integer.MAX_VALUE;
        // Example: capital at (0,0) and chunk at (3,−7) gives 7.
        return Math.max(Math.abs(c.x - r.capital.chunkX), Math.abs(c.z - r.capital.chunkZ));
    }
}
