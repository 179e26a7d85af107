package com.draroza.diplomacy;

import com.draroza.Draroza;
import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;
import com.draroza.realm.Chronicle;
import com.draroza.realm.Epithets;
import com.draroza.realm.Member;
import com.draroza.realm.Realm;
import com.draroza.realm.Realms;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * HOMAGE STANDS WHERE THE LIEGE STANDS. An offer of homage starts a RITUAL,
 * performed in person by the vassal's crown inside the liege's capital.
 *
 *   If no member of the liege has been seen for too long, or the liege has
 *   never claimed a capital, the pact seals outright with no ceremony.
 *   Otherwise the vassal's crown must be online, standing in the capital,
 *   empty-handed, and someone must be there to receive it: the liege's crown
 *   online, or an officer of the liege nearby. If the liege's crown has been
 *   absent long enough, nobody needs to receive it.
 *   The kneeler then holds, sneaking, until the hold time is served; the pact
 *   is then sealed and announced to the server.
 *
 * WHAT BREAKS IT: the kneeler leaving the seat, taking up a weapon, rising
 * after the grace period, or being hurt during it. A member of the liege who
 * draws that blood brands the liege an oathbreaker.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class HomageRitual {

    private HomageRitual() {}

    private record Rite(String liegeId, String vassalId, long startedMs, BlockPos where) {}

    /** kneeling crown's uuid → their rite. */
    private static final Map<UUID, Rite> ACTIVE = new HashMap<>();

    /** Time the kneeler has to start sneaking before standing counts as rising. */
    private static final long KNEEL_GRACE_MS = 4_000;

    // ------------------------------------------------------------------

    public record Begin(boolean started, boolean sealedOutright, String refusal) {}

    private static Begin refuse(String why) { return new Begin(false, false, why); }

    /**
     * Either the pact needs no ceremony and seals now, or a ritual begins and
     * the vassal must come to the liege, or the attempt is refused.
     */
    public static Begin begin(RealmState st, Realm liege, Realm vassal) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return refuse("The server is not ready.");

        long now = System.currentTimeMillis();

        // No member of the liege has been seen for too long: seal without ceremony.
        if (now - lastSeenAnyMember(liege) > DrarozaConfig.HOMAGE_REALM_ABSENT_MS) {
            return new Begin(false, true, null);
        }

        // No claimed capital to kneel in: seal without ceremony.
        if (liege.capital == null || !liege.capital.everClaimed) {
            return new Begin(false, true, null);
        }

        // Homage is a matter between crowns. No crown of the vassal, no kneeling.
        ServerPlayer kneeler = crownOf(server, vassal);
        if (kneeler == null) {
            return refuse("Homage is sworn in person. " + vassal.displayName
                    + "'s crown must be online and standing in " + liege.capital.name + ".");
        }

        // The vassal's crown must stand inside the liege's capital.
        if (!inCapital(kneeler, liege)) {
            return refuse("Homage is sworn at the seat of the liege. Go to §f"
                    + liege.capital.name + "§c and swear it there.");
        }

        // Someone must receive the oath: the liege's crown online, or an officer nearby,
        // unless the liege's crown has been absent for long.
        boolean crownPresent = crownOf(server, liege) != null;
        // A crown never seen yields 0 from lastSeenCrown, which always counts as absent long, so
        // no receiver is required.
        boolean crownAbsentLong = now - lastSeenCrown(liege) > DrarozaConfig.HOMAGE_LIEGE_ABSENT_MS;

        if (!crownPresent && !crownAbsentLong && !officerNear(server, liege, kneeler)) {
            return refuse("There is nobody here to receive it. "
                    + liege.displayName + "'s crown, a steward, or a member whose"
                    + " role grants the claim power must stand with you.");
        }

        // Arms down. Nobody kneels with his hand on the shaft.
        if (!kneeler.m_21205_().m_41619_()) {
            return refuse("Come to it empty-handed. Put up your weapon and swear again.");
        }

        // The map is keyed by the kneeler, so a new offer replaces that player's pending rite and
        // restarts its timer.
        ACTIVE.put(kneeler.m_20148_(), new Rite(liege.id, vassal.id, now, kneeler.m_20183_()));
        kneeler.m_213846_(Component.m_237113_("§6You kneel in §e" + liege.capital.name
                + "§6. Hold, and do not rise."));
        return new Begin(true, false, null);
    }

    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Only the END phase passes, so each server tick does this work at most once.
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Without a server no rite can finish, so every pending one is dropped.
        if (server == null) { ACTIVE.clear(); return; }
        // Rites are checked only when this counter is a multiple of 10. A kneeler can step out and
        // back between two checks without the rite lapsing.
        if (server.m_129921_() % 10 != 0) return;

        long now = System.currentTimeMillis();
        RealmState st = RealmState.get(server);

        // Iterate over a copy, because fail() and the sealing branch remove entries from ACTIVE,
        // and removing from a HashMap while walking its own entrySet would throw
        // ConcurrentModificationException.
        for (var e : new HashMap<>(ACTIVE).entrySet()) {
            UUID id = e.getKey();
            Rite rite = e.getValue();
            ServerPlayer p = server.m_6846_().m_11259_(id);
            Realm liege = st.realm(rite.liegeId());
            Realm vassal = st.realm(rite.vassalId());

            if (p == null || liege == null || vassal == null) { ACTIVE.remove(id); continue; }

            long held = now - rite.startedMs();

            // Leaving the seat, taking up arms, or standing after the grace period breaks the rite.
            if (!inCapital(p, liege)) {
                fail(p, id, "You left the seat. The oath lapses."); continue;
            }
            if (!p.m_21205_().m_41619_()) {
                fail(p, id, "You took up arms. The oath lapses."); continue;
            }
            if (held > KNEEL_GRACE_MS && !p.m_6144_()) {
                fail(p, id, "You rose. The oath lapses."); continue;
            }
            // The break checks above run on every pass before this point, so they apply for the
            // whole hold and not just at its end.
            if (held < DrarozaConfig.HOMAGE_HOLD_MS) continue;

            // Time served. Seal the pact.
            String why = Diplomacy.illegal(st, liege, vassal);
            if (why != null) { fail(p, id, why + " The oath cannot be completed."); continue; }

            // The entry is removed before sealing, so a rite seals at most once.
            ACTIVE.remove(id);
            Diplomacy.sealNow(st, liege, vassal);
            server.m_6846_().m_240416_(
                    Component.m_237113_("§6\u269c §e" + vassal.displayName + "§6 knelt in §e"
                            + liege.capital.name + "§6 and swore fealty to §e" + liege.displayName + "§6."),
                    false);
            Draroza.LOGGER.info("[Draroza] homage: {} swore to {} at {}",
                    vassal.displayName, liege.displayName, liege.capital.name);
        }
    }

    private static void fail(ServerPlayer p, UUID id, String why) {
        ACTIVE.remove(id);
        p.m_213846_(Component.m_237113_("§c" + why));
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        if (ACTIVE.isEmpty()) return;
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Rite rite = ACTIVE.get(p.m_20148_());
        if (rite == null) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        RealmState st = RealmState.get(server);
        Realm liege = st.realm(rite.liegeId());
        Realm vassal = st.realm(rite.vassalId());

        // Any hurt ends the rite, whatever its source. This holds even when either realm has since
        // disappeared.
        ACTIVE.remove(p.m_20148_());
        p.m_213846_(Component.m_237113_("§cBlood was drawn. The oath lapses."));

        // A member of the liege striking the kneeler brands the liege an oathbreaker.
        if (liege == null || vassal == null) return;
        // Only a player striker from the liege's own members brands the liege. Mobs, the
        // environment and outsiders only break the rite.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer striker)) return;
        if (!liege.isMember(striker.m_20148_())) return;

        liege.oathsBroken++;
        Epithets.credit(st, liege, Epithets.Deed.BROKEN);
        // Taking the max means a new brand never shortens a longer forsworn period already in
        // force.
        liege.forswornUntilMs = Math.max(liege.forswornUntilMs,
                System.currentTimeMillis() + DrarozaConfig.FORSWORN_MS);
        Chronicle.proclaim(st, Chronicle.BREACH, liege.id, vassal.id,
                liege.displayName + " struck " + vassal.displayName
                        + "'s crown as it knelt unarmed to swear. Branded an oathbreaker.");
        st.m_77762_();
        server.m_6846_().m_240416_(
                Component.m_237113_("§c\u269c §e" + liege.displayName + "§c drew blood at its own oath-taking."),
                false);
    }

    /**
     * This is a no-op when the player has no pending rite.
     */
    public static void forget(UUID player) { ACTIVE.remove(player); }

    // ------------------------------------------------------------------

    private static boolean inCapital(ServerPlayer p, Realm liege) {
        if (liege.capital == null) return false;
        // Dimensions are compared as text against the capital's stored dimension string.
        if (!p.m_9236_().m_46472_().m_135782_().toString().equals(liege.capital.dimension)) return false;
        // Shifting right by 4 divides by 16 and rounds toward negative infinity, so -1 maps to -1
        // and 31 maps to 1, never 0.
        int cx = p.m_20183_().m_123341_() >> 4;
        int cz = p.m_20183_().m_123343_() >> 4;
        int r = DrarozaConfig.capitalRadius(liege.capital.tier);
        // This is the larger of the two axis gaps, so the capital covers a square of chunks. With
        // r = 2 it is 5 by 5 around the capital chunk.
        return Math.max(Math.abs(liege.capital.chunkX - cx), Math.abs(liege.capital.chunkZ - cz)) <= r;
    }

    private static ServerPlayer crownOf(MinecraftServer server, Realm r) {
        if (r.monarchUuid != null) {
            ServerPlayer p = server.m_6846_().m_11259_(r.monarchUuid);
            if (p != null) return p;
        }
        // The co-monarch is consulted only when the monarch is unset or offline. The result may
        // still be null.
        if (r.coMonarchUuid != null) return server.m_6846_().m_11259_(r.coMonarchUuid);
        return null;
    }

    /**
     * An officer of the LIEGE, online, in the same level as the oath-taker and
     * close to them.
     */
    private static boolean officerNear(MinecraftServer server, Realm liege, ServerPlayer kneeler) {
        for (Member m : liege.members.values()) {
            if (m.uuid == null) continue;
            if (!Realms.isOfficer(liege, m.uuid)) continue;
            ServerPlayer o = server.m_6846_().m_11259_(m.uuid);
            // The officer must share the kneeler's level, and the distance value must be at most
            // 64.0.
            if (o != null && o.m_9236_() == kneeler.m_9236_() && o.m_20280_(kneeler) <= 64.0) return true;
        }
        return false;
    }

    /** When did the CROWN last stir? 0 if it has never been seen at all. */
    private static long lastSeenCrown(Realm r) {
        long best = 0;
        for (Member m : r.members.values()) {
            if (m.uuid == null) continue;
            if (m.uuid.equals(r.monarchUuid) || m.uuid.equals(r.coMonarchUuid)) {
                best = Math.max(best, m.lastSeenMs);
            }
        }
        return best;
    }

    /**
     * An empty member map returns 0, so begin() sees a huge gap and seals outright.
     */
    private static long lastSeenAnyMember(Realm r) {
        long best = 0;
        for (Member m : r.members.values()) best = Math.max(best, m.lastSeenMs);
        return best;
    }
}
