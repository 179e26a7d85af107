package com.draroza.war;

import com.draroza.Draroza;
import com.draroza.claims.Fiefs;
import com.draroza.claims.RealmClaims;
import com.draroza.core.News;
import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;
import com.draroza.realm.Realm;
import com.draroza.sound.Cues;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/** The notice of siege: entering an enemy seat's fief during an active war
 *  gives notice, and the seat's walls open to attackers once
 *  DrarozaConfig.SIEGE_NOTICE_MS has passed. Both sides are told when notice
 *  is given, five minutes before the walls open, and when they open. */
@Mod.EventBusSubscriber(modid = "draroza")
public final class SiegeNotice {
    private SiegeNotice() {}

    /**
     * Keys are warId + "|" + seatKey, so the same seat in two wars is counted down separately.
     * Each reminder goes out once because add() returns false for a key already present.
     */
    private static final Set<String> WARNED = new HashSet<>();
    /**
     * This set is tested before WARNED each second, so a seat whose wait has already run out skips
     * any late five-minute warning.
     */
    private static final Set<String> OPENED = new HashSet<>();

    /** {@code open(War w, seatKey, now)}: the fief's walls yield to ATTACKERS
     *  now. A fief not in this war's notice map is not open at all. */
    public static boolean open(War w, String seatKey, long now) {
        Long at = w.notices.get(seatKey);
        // The walls open at exactly SIEGE_NOTICE_MS after notice, inclusive. A seat with no notice
        // never opens, however long the war runs.
        return at != null && now - at >= DrarozaConfig.SIEGE_NOTICE_MS;
    }

    /** Milliseconds until the walls open, or -1 when no notice was given. */
    public static long left(War w, String seatKey, long now) {
        Long at = w.notices.get(seatKey);
        // Clamped at 0, so an opened seat reads 0 rather than a negative wait; -1 stays reserved
        // for "no notice".
        return at == null ? -1L : Math.max(0, DrarozaConfig.SIEGE_NOTICE_MS - (now - at));
    }

    /** Renders a wait as m:ss, rounding up to the whole second. */
    public static String clock(long ms) {
        // Adding 999 rounds up: 1 ms shows as 0:01, 61_001 ms is 62 s and shows as 1:02, and
        // exactly 90_000 ms shows as 1:30.
        long s = (ms + 999) / 1000;
        return (s / 60) + ":" + String.format("%02d", s % 60);
    }

    /** Give notice of siege on {@code seat} — the fief's seat of {@code owner},
     *  attacked by {@code by} in the active {@code w}. Idempotent. */
    public static void give(MinecraftServer server,
                            RealmState st, War w, Realm owner, Fiefs.Seat seat,
                            Realm by, String why) {
        // The server tick calls this every second while an enemy stands in the fief. This check
        // keeps those repeats from resetting the clock or resending the messages.
        if (w.notices.containsKey(seat.key())) return;
        long now = System.currentTimeMillis();
        // The clock starts when notice is first given, and nothing here moves it later.
        w.notices.put(seat.key(), now);
        st.m_77762_();
        String wait = clock(DrarozaConfig.SIEGE_NOTICE_MS);
        Draroza.LOGGER.info("[war] notice of siege at {} ({}) by {}: {}",
                seat.name(), owner.displayName, by.displayName, why);
        // Both realms know — defenders plan the relief, attackers the siege.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            Realm theirs = st.realmOf(p.m_20148_());
            if (theirs == null) continue;
            // Allies count only if their active war with the other side is this same war. A player
            // who passes both tests gets the defender's message, since defends is tested first.
            boolean defends = theirs.id.equals(owner.id)
                    || Wars.activeBetween(st, theirs.id, by.id) == w;
            boolean attacks = theirs.id.equals(by.id)
                    || Wars.activeBetween(st, theirs.id, owner.id) == w;
            if (defends) {
                title(p, "⚔ " + seat.name() + " is threatened",
                        by.displayName + " moves on it -- its walls open in " + wait);
                p.m_213846_(Component.m_237113_("§4⚔ §e" + by.displayName + "§c moves on §e"
                        + seat.name() + "§c! §7Its walls hold for §f" + wait
                        + "§7 -- ride to its defence."));
            } else if (attacks) {
                p.m_213846_(Component.m_237113_("§6⚔ §fNotice of siege is given at §e"
                        + seat.name() + "§f. §7Its defenders are warned: its walls open to you in §f"
                        + wait + "§7. Until then you may not break, build or blast there."));
            }
        }
        Cues.toRealms(Cues.Cue.WAR, owner);
        News.history("⚔  A Siege Is Laid",
                "**" + by.displayName + "** moves on **" + seat.name() + "**, a town of **"
                        + owner.displayName + "**. Its walls open in " + wait + ".",
                0xC03F31);
    }

    private static void title(ServerPlayer p, String title, String sub) {
        p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(10, 80, 30));
        p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237113_(title).m_130944_(ChatFormatting.RED, ChatFormatting.BOLD)));
        p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                Component.m_237113_(sub).m_130940_(ChatFormatting.YELLOW)));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (++tick % 20 != 0) return; // once a second is plenty for notices
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        RealmState st = RealmState.get(server);
        // With no wars, no notice can be given or counted down.
        if (st.wars.isEmpty()) return;

        // Entering an enemy seat's fief during an active war gives notice.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (p.m_5833_()) continue;
            Realm mine = st.realmOf(p.m_20148_());
            if (mine == null) continue;
            String dim = p.m_9236_().m_46472_().m_135782_().toString();
            // Block coordinates become chunk coordinates by an arithmetic shift, which floors: x =
            // 17 gives chunk 1, and x = -1 gives chunk -1.
            int cx = p.m_20183_().m_123341_() >> 4, cz = p.m_20183_().m_123343_() >> 4;
            Realm owner = RealmClaims.owner(st, dim, cx, cz);
            // Unclaimed ground and one's own land give no notice.
            if (owner == null || owner.id.equals(mine.id)) continue;
            War w = Wars.activeBetween(st, mine.id, owner.id);
            if (w == null) continue;
            Fiefs.Seat seat = Fiefs.seatAt(owner, dim, cx, cz);
            // Only ground in a seat's fief gives notice; the enemy's other claimed chunks do not.
            if (seat == null) continue;
            give(server, st, w, owner, seat, mine, p.m_36316_().getName() + " entered its fief");
        }

        // Count the walls down: warn at five to go, announce when they open
        // (once each).
        long now = System.currentTimeMillis();
        for (War w : st.wars.values()) {
            if (!w.isActive()) continue;
            for (Map.Entry<String, Long> e : w.notices.entrySet()) {
                // This goes negative once the wait has passed. For example, with a 30-minute
                // notice given 26 minutes ago, 4 minutes are left, which falls in the warning
                // window.
                long left = DrarozaConfig.SIEGE_NOTICE_MS - (now - e.getValue());
                String k = w.id + "|" + e.getKey();
                if (left <= 0 && OPENED.add(k)) {
                    remind(server, st, w, e.getKey(),
                            "§4⚔ §fThe walls of §e%s§f are open: the siege begins.");
                } else if (left > 0 && left <= 5 * 60_000
                        && DrarozaConfig.SIEGE_NOTICE_MS > 5 * 60_000 && WARNED.add(k)) {
                    remind(server, st, w, e.getKey(),
                            "§c⚔ §e%s§c: five minutes until its walls open.");
                }
            }
        }
    }

    private static void remind(MinecraftServer server,
                               RealmState st, War w, String seatKey, String line) {
        Realm attacker = st.realm(w.attackerId), defender = st.realm(w.defenderId);
        // The fief belongs to whichever side's seat carries the key.
        Fiefs.Seat seat = null; Realm owner = null;
        // The defender is scanned last, so if both realms hold the key, the defender is taken as
        // the owner.
        for (Realm r : new Realm[]{attacker, defender}) {
            if (r == null) continue;
            Fiefs.Seat s = Fiefs.seatByKey(r, seatKey);
            if (s != null) { seat = s; owner = r; }
        }
        // A seat key that neither realm holds any more sends nothing.
        if (seat == null) return;
        String text = String.format(line, seat.name());
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            Realm theirs = st.realmOf(p.m_20148_());
            // Those told are the owner's members and any realm in this war on either side, whether
            // against the owner or against the other party.
            if (theirs == null || (!theirs.id.equals(owner.id)
                    && Wars.activeBetween(st, theirs.id, owner.id) != w
                    && Wars.activeBetween(st, theirs.id,
                            w.attackerId.equals(owner.id) ? w.defenderId : w.attackerId) != w))
                continue;
            p.m_213846_(Component.m_237113_(text));
        }
    }

    private static int tick;
}
