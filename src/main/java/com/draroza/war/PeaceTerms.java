package com.draroza.war;

import com.draroza.Draroza;
import com.draroza.combat.CuffGate;
import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;
import com.draroza.realm.ChunkRef;
import com.draroza.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * What a victor may exact at peace — each term with a stated price.
 *
 * <p>Every term costs <em>peace budget</em>, and the budget is earned by the war
 * itself, in proportion to how far the proposer dominates the war's score. An
 * oath of fealty additionally needs a minimum dominance.</p>
 */
public final class PeaceTerms {

    private PeaceTerms() {}

    public enum Term {
        /** Cede chunks of their land. */
        CEDE("cede", "chunks of their land, nearest your seat first"),
        /** Take a named member as surety for the peace. */
        HOSTAGE("hostage", "a named member, as surety for the peace"),
        /** Imposed oath of fealty. */
        FEALTY("fealty", "their oath of fealty"),
        /** Make their vassals free. */
        RELEASE("release", "the freedom of every realm sworn to them");

        public final String word;
        public final String blurb;
        Term(String w, String b) { this.word = w; this.blurb = b; }

        public static Term parse(String s) {
            if (s == null) return null;
            // Matches the lower-case word, not the enum name, ignoring case. Null or an unknown
            // word gives null.
            for (Term t : values()) if (t.word.equalsIgnoreCase(s)) return t;
            return null;
        }
    }

    /** Dominance over a war's bar, 0..1, for the given realm. */
    public static float dominance(War w, String realmId) {
        // Side 0 means the realm is not a principal of this war, so it has earned nothing.
        int side = Wars.sideOf(w, realmId);
        if (side == 0) return 0f;
        // The score is signed toward one side. Flipping it for the other side means a positive
        // value always favours this realm, e.g. score -30 on side -1 gives 30.
        int mine = side > 0 ? w.score : -w.score;
        if (mine <= 0) return 0f;
        // The floor of 1 on the margin avoids dividing by zero. The result is capped at 1, e.g. 30
        // over a margin of 60 gives 0.5, and 90 over 60 gives 1.
        return Math.min(1f, mine / (float) Math.max(1, Wars.marginOf(w)));
    }

    /** Peace budget this war has bought {@code realmId}, right now. */
    public static int budget(War w, String realmId) {
        // Rounds to the nearest unit, e.g. a maximum of 100 at dominance 0.333 gives 33.
        return Math.round(DrarozaConfig.PEACE_BUDGET_MAX * dominance(w, realmId));
    }

    /** What a term costs, for {@code amount} units where the term takes a number. */
    public static int price(Term term, int amount) {
        return switch (term) {
            // Only ceding scales with the amount, e.g. 3 chunks at 5 each costs 15. A negative
            // amount costs nothing rather than refunding budget.
            case CEDE    -> DrarozaConfig.PEACE_PRICE_CEDE * Math.max(0, amount);
            case HOSTAGE -> DrarozaConfig.PEACE_PRICE_HOSTAGE;
            case FEALTY  -> DrarozaConfig.PEACE_PRICE_FEALTY;
            case RELEASE -> DrarozaConfig.PEACE_PRICE_RELEASE;
        };
    }

    /** A peace offer, saved to and loaded from NBT. */
    public static final class Offer {
        public Term term;
        public int amount;            // chunks, for CEDE
        public UUID hostage;          // for HOSTAGE
        public String hostageName = "";

        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            // A null term is written as an empty value, which load turns back into null, i.e. a
            // white peace.
            t.m_128359_("t", term == null ? "" : term.name());
            t.m_128405_("n", amount);
            if (hostage != null) t.m_128362_("h", hostage);
            t.m_128359_("hn", hostageName);
            return t;
        }
        public static Offer load(CompoundTag t) {
            Offer o = new Offer();
            String tn = t.m_128461_("t");
            // Terms are saved by enum name, not by word. A saved name that no longer matches a
            // constant leaves the term null.
            if (!tn.isEmpty()) { try { o.term = Term.valueOf(tn); } catch (IllegalArgumentException ignored) {} }
            o.amount = t.m_128451_("n");
            // The hostage is read only if it was written, so a missing key stays null.
            if (t.m_128403_("h")) o.hostage = t.m_128342_("h");
            o.hostageName = t.m_128461_("hn");
            return o;
        }
        public String describe() {
            if (term == null) return "a white peace";
            return switch (term) {
                case CEDE    -> amount + " chunk(s) of land";
                case HOSTAGE -> hostageName + " as hostage";
                case FEALTY  -> "an oath of fealty";
                case RELEASE -> "the freedom of their vassals";
            };
        }
    }

    /** Why {@code proposerId} cannot afford {@code offer} out of its war, or null if it can. */
    public static String afford(War w, String proposerId, Offer offer) {
        // A white peace costs nothing and is always affordable.
        if (offer == null || offer.term == null) return null;
        int have = budget(w, proposerId);
        int cost = price(offer.term, offer.amount);
        if (cost > have) {
            return "That is more than this war has earned you. \u00a77You may spend \u00a7f" + have
                    + "\u00a77 and are asking \u00a7f" + cost + "\u00a77.";
        }
        // Fealty must pass both checks. Even when the budget covers it, dominance must also reach
        // the floor.
        if (offer.term == Term.FEALTY
                && dominance(w, proposerId) < DrarozaConfig.PEACE_FEALTY_FLOOR) {
            return "A crown is not handed over for a skirmish. \u00a77Beat them further first.";
        }
        return null;
    }

    /**
     * Apply a settled term and announce it.
     *
     * @param winner the realm the term is granted to
     * @param loser  the realm made to answer it
     */
    public static void settle(MinecraftServer server, RealmState st,
                              Realm winner, Realm loser, Offer offer, long nowMs) {
        // Missing input settles nothing, and nothing is announced.
        if (offer == null || offer.term == null || winner == null || loser == null) return;
        switch (offer.term) {
            case CEDE -> cede(st, winner, loser, offer.amount);
            case HOSTAGE -> {
                if (offer.hostage != null) {
                    // The record is "winnerId|loserId|expiryMs", keyed by the hostage's UUID.
                    // heldBy and forfeit read it by position, and a new hostage term replaces any
                    // earlier record for that player.
                    st.hostages.put(offer.hostage.toString(),
                            winner.id + "|" + loser.id + "|" + (nowMs + DrarozaConfig.PEACE_HOSTAGE_MS));
                }
            }
            case FEALTY -> Wars.imposeFealty(st, winner, loser);
            case RELEASE -> {
                // Iterates a copy, so the loop does not depend on liberate leaving loser.vassals
                // unchanged.
                for (String vid : new ArrayList<>(loser.vassals)) {
                    Realm v = st.realm(vid);
                    if (v != null) Wars.liberate(loser, v);
                }
            }
        }
        st.m_77762_();
        if (server != null) {
            server.m_6846_().m_240416_(net.minecraft.network.chat.Component.m_237113_(
                    "\u00a76\u2691 Peace between \u00a7e" + winner.displayName + "\u00a76 and \u00a7e" + loser.displayName
                            + "\u00a76: \u00a7f" + offer.describe() + "\u00a76."), false);
        }
        Draroza.LOGGER.info("[Draroza] peace term {} settled from {} to {}",
                offer.term, loser.id, winner.id);
    }

    /** Transfer up to {@code chunks} of the loser's land, nearest the winner's seat first. */
    private static void cede(RealmState st, Realm winner, Realm loser, int chunks) {
        if (chunks <= 0 || loser.territory.isEmpty()) return;
        // Distance is measured from the winner's capital chunk, or the origin if it has none.
        int wx = winner.capital != null ? winner.capital.chunkX : 0;
        int wz = winner.capital != null ? winner.capital.chunkZ : 0;
        List<ChunkRef> sorted = new ArrayList<>(loser.territory);
        // Squared distance is computed in long so large coordinates cannot overflow int, e.g. dx
        // 3, dz 4 gives 25. The sort is stable, so ties keep territory order.
        sorted.sort((a, b) -> Long.compare(
                (long) (a.x - wx) * (a.x - wx) + (long) (a.z - wz) * (a.z - wz),
                (long) (b.x - wx) * (b.x - wx) + (long) (b.z - wz) * (b.z - wz)));
        int moved = 0;
        for (ChunkRef c : sorted) {
            // If the loser holds fewer chunks than asked, all are moved. The log reports the count
            // actually moved.
            if (moved >= chunks) break;
            loser.territory.remove(c);
            winner.territory.add(c);
            moved++;
        }
        Draroza.LOGGER.info("[Draroza] {} ceded {} chunk(s) to {}", loser.id, moved, winner.id);
    }

    /** The realm holding {@code uuid} as hostage right now, or null; expired records are dropped. */
    public static String heldBy(RealmState st, UUID uuid, long nowMs) {
        String rec = st.hostages.get(uuid.toString());
        if (rec == null) return null;
        String[] bits = rec.split("\\|");
        // A malformed record is treated as no hostage but is left in place.
        if (bits.length < 3) return null;
        long until;
        try { until = Long.parseLong(bits[2]); } catch (NumberFormatException e) { return null; }
        // An expiry equal to now already counts as expired.
        if (until <= nowMs) {           // an expired surety is no surety
            st.hostages.remove(uuid.toString());
            st.m_77762_();
            return null;
        }
        // The first field is the holder, the winner of the peace.
        return bits[0];
    }

    /**
     * When {@code breaker} breaks the peace with {@code against}, every hostage it gave
     * to {@code against} is forced to surrender and the hostage records are dropped.
     */
    public static void forfeit(MinecraftServer server, RealmState st,
                               String breaker, String against, long nowMs) {
        // Keys are collected and removed after the loop, because removing while iterating entrySet
        // would throw.
        List<String> gone = new ArrayList<>();
        for (Map.Entry<String, String> e : st.hostages.entrySet()) {
            String[] bits = e.getValue().split("\\|");
            if (bits.length < 3) continue;
            // Only sureties that the breaker gave to the wronged realm are forfeit; field 0 is the
            // holder and field 1 the giver.
            if (!bits[0].equals(against) || !bits[1].equals(breaker)) continue;
            // Added before the UUID parse, so even an unparseable key is still dropped.
            gone.add(e.getKey());
            UUID who;
            try { who = UUID.fromString(e.getKey()); } catch (IllegalArgumentException ex) { continue; }
            CuffGate.forceSurrender(server, who, DrarozaConfig.PEACE_FORFEIT_MS,
                    "The peace you stood surety for has been broken, and you are forfeit");
            if (server != null) {
                ServerPlayer p = server.m_6846_().m_11259_(who);
                // An offline hostage is named by the first 8 characters of its UUID.
                String name = p != null ? p.m_36316_().getName() : e.getKey().substring(0, 8);
                server.m_6846_().m_240416_(net.minecraft.network.chat.Component.m_237113_(
                        "\u00a74\u2694 The peace is broken, and \u00a7e" + name + "\u00a74 stood surety for it."), false);
            }
        }
        for (String k : gone) st.hostages.remove(k);
        if (!gone.isEmpty()) st.m_77762_();
    }

    /** One line per term, with its blurb and price. */
    public static List<String> vocabulary() {
        List<String> out = new ArrayList<>();
        for (Term t : Term.values()) {
            out.add("\u00a7f" + t.word + "\u00a77 \u2014 " + t.blurb
                    + " \u00a78(" + price(t, 1) + (t == Term.CEDE ? " a chunk)" : ")"));
        }
        return out;
    }
}
