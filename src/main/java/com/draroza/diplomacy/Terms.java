package com.draroza.diplomacy;

import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;
import com.draroza.realm.Chronicle;
import com.draroza.realm.Realm;
import com.draroza.sound.Cues;
import com.draroza.trade.Coins;
import com.draroza.war.War;
import com.draroza.war.Wars;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Peaceful terms between realms. A forced vassal buys its freedom from its liege, or a realm
 * holding a claim over a humbled realm sells that claim to another realm.
 *
 * <p>One live offer per recipient and kind, each with an expiry. The price of freedom is taken
 * up front and held in escrow, so it goes back to the payer if the offer lapses or is declined.
 */
public final class Terms {

    private Terms() {}

    public static final String FREEDOM = "freedom";
    public static final String DEBT = "debt";

    /** One live offer. The side receiving it is the key it is stored under. */
    public static final class Offer {
        public String kind = FREEDOM;
        public String fromRealmId = "";
        /** The claim on offer, for {@link #DEBT}; unused for {@link #FREEDOM}. */
        public String aboutRealmId = "";
        public int price;       // face value
        public int escrow;      // what was taken up front and is refunded on lapse
        public UUID escrowPayer; // who paid it, so a lapsed offer goes back to the right crown
        public long expiresMs;

        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128359_("kind", kind);
            t.m_128359_("from", fromRealmId);
            t.m_128359_("about", aboutRealmId);
            t.m_128405_("price", price);
            t.m_128405_("escrow", escrow);
            if (escrowPayer != null) t.m_128362_("payer", escrowPayer);
            t.m_128356_("expires", expiresMs);
            return t;
        }

        public static Offer load(CompoundTag t) {
            Offer o = new Offer();
            o.kind = t.m_128461_("kind");
            o.fromRealmId = t.m_128461_("from");
            o.aboutRealmId = t.m_128461_("about");
            o.price = t.m_128451_("price");
            o.escrow = t.m_128451_("escrow");
            if (t.m_128403_("payer")) o.escrowPayer = t.m_128342_("payer");
            o.expiresMs = t.m_128454_("expires");
            return o;
        }
    }

    // ------------------------------------------------------------------
    // Offering.
    // ------------------------------------------------------------------

    /** A vassal buys its own freedom from its liege. The gold leaves the buyer's pocket now. */
    public static String offerFreedom(RealmState st, Realm vassal, ServerPlayer crown, int gold, long nowMs) {
        if (vassal.isSovereign()) return "You serve no liege.";
        if (!vassal.forcedVassal)
            return "You swore freely. Use \u00a7f/realm fealty renounce\u00a7c \u2014 you need buy nothing.";

        Realm liege = st.realm(vassal.liege);
        if (liege == null) return "Your liege no longer stands.";
        if (atOdds(st, vassal.id, liege.id))
            return "You are at war with your liege. Terms are for peacetime.";
        if (gold < DrarozaConfig.MANUMISSION_MIN_GOLD)
            return "A crown is not sold for less than \u00a7f" + DrarozaConfig.MANUMISSION_MIN_GOLD + " gold\u00a7c.";

        // One live offer per (recipient, kind) — a realm is not auctioned against itself.
        String busy = occupied(st, liege, FREEDOM, nowMs);
        if (busy != null) return busy;
        Offer stale = st.termsOffers.get(key(liege.id, FREEDOM));
        if (stale != null) lapse(st, key(liege.id, FREEDOM), stale, "It went unanswered.");

        int price = Coins.valueOf(gold, "gold");
        if (!Coins.take(crown, price)) {
            return "You do not have \u00a7f" + Coins.format(price) + "\u00a7c.";
        }

        Offer o = new Offer();
        o.kind = FREEDOM;
        o.fromRealmId = vassal.id;
        o.price = price;
        o.escrow = price;
        o.escrowPayer = crown.m_20148_();
        o.expiresMs = nowMs + DrarozaConfig.TERMS_OFFER_MS;
        st.termsOffers.put(key(liege.id, FREEDOM), o);
        st.m_77762_();

        Chronicle.write(st, Chronicle.OATH, vassal.id, liege.id,
                vassal.displayName + " offered " + liege.displayName + " " + Coins.format(price)
                        + " for its freedom.");
        tellCrown(st, liege, "\u00a76\u2696 \u00a7e" + vassal.displayName + "\u00a76 offers \u00a7f"
                + Coins.format(price) + "\u00a76 for its release. \u00a7f/realm terms accept\u00a76 or \u00a7f/realm terms decline\u00a76.");
        return null;
    }

    /**
     * A creditor sells its claim over a humbled realm ({@code about}) to {@code buyer}. The claim
     * only stands while {@code about} is still humbled by the creditor.
     */
    public static String offerDebt(RealmState st, Realm creditor, Realm buyer, Realm about, int gold, long nowMs) {
        if (about == null) return "No such realm.";
        if (!creditor.id.equals(about.humbledBy) || about.humbledUntilMs <= nowMs)
            return "\u00a7e" + about.displayName + "\u00a7c owes you nothing.";
        if (buyer.id.equals(creditor.id)) return "You already hold that claim.";
        if (buyer.id.equals(about.id)) return "A realm may not buy the claim against itself \u2014 pay the indemnity instead.";
        if (gold < 1) return "Name a price.";

        String busy = occupied(st, buyer, DEBT, nowMs);
        if (busy != null) return busy;

        // Nothing is held in escrow for a claim. The price agreed is what changes hands the day
        // it is answered.
        Offer o = new Offer();
        o.kind = DEBT;
        o.fromRealmId = creditor.id;
        o.aboutRealmId = about.id;
        o.price = Coins.valueOf(gold, "gold");
        o.expiresMs = nowMs + DrarozaConfig.TERMS_OFFER_MS;
        st.termsOffers.put(key(buyer.id, DEBT), o);
        st.m_77762_();

        tellCrown(st, buyer, "\u00a76\u2696 \u00a7e" + creditor.displayName + "\u00a76 offers to sell you its claim over \u00a7e"
                + about.displayName + "\u00a76 for \u00a7f" + Coins.format(o.price)
                + "\u00a76. \u00a7f/realm terms accept\u00a76 or \u00a7f/realm terms decline\u00a76.");
        return null;
    }

    // ------------------------------------------------------------------
    // Answering.
    // ------------------------------------------------------------------

    /** Which of this realm's pending offers, if any, the verb refers to. */
    private static String which(RealmState st, Realm mine, String want, List<String> ask, long nowMs) {
        boolean freedom = live(st, mine, FREEDOM, nowMs);
        boolean debt = live(st, mine, DEBT, nowMs);
        if (want != null && !want.isEmpty()) {
            return (FREEDOM.equalsIgnoreCase(want) ? freedom : debt) ? want.toLowerCase(Locale.ROOT) : null;
        }
        if (freedom && debt) {
            ask.add("Two offers stand before you. Answer \u00a7f... " + "release" + "\u00a7c (their freedom) "
                    + "or \u00a7f... " + "claim" + "\u00a7c (a debt they hold).");
            return null;
        }
        return freedom ? FREEDOM : (debt ? DEBT : null);
    }

    private static boolean live(RealmState st, Realm mine, String kind, long nowMs) {
        Offer o = st.termsOffers.get(key(mine.id, kind));
        return o != null && nowMs < o.expiresMs;
    }

    /** Answers a pending offer: a liege takes the price of freedom, or a buyer pays for a claim. */
    public static String accept(RealmState st, Realm mine, ServerPlayer crown, String want, long nowMs) {
        List<String> ask = new ArrayList<>();
        String kind = which(st, mine, want, ask, nowMs);
        if (kind == null) return ask.isEmpty() ? "Nothing has been put to you." : ask.get(0);

        String k = key(mine.id, kind);
        Offer o = st.termsOffers.get(k);
        if (o == null) return "Nothing has been put to you.";
        if (nowMs >= o.expiresMs) {
            lapse(st, k, o, "The offer had expired.");
            return "That offer has expired.";
        }
        Realm other = st.realm(o.fromRealmId);
        if (other == null) {
            lapse(st, k, o, "The realm that made it no longer stands.");
            return "The realm that made that offer no longer stands.";
        }

        if (FREEDOM.equals(o.kind)) return acceptFreedom(st, mine, other, o, nowMs);
        return acceptDebt(st, mine, other, crown, o, nowMs);
    }

    private static String acceptFreedom(RealmState st, Realm liege, Realm vassal, Offer o, long nowMs) {
        if (!liege.id.equals(vassal.liege)) {
            lapse(st, key(liege.id, FREEDOM), o, "The bond had already been dissolved.");
            return "They are no longer sworn to you \u2014 the offer lapses and their coin is returned.";
        }
        if (atOdds(st, vassal.id, liege.id)) {
            lapse(st, key(liege.id, FREEDOM), o, "War broke out before it could be answered.");
            return "They have risen against you \u2014 there are no terms while that stands. Their coin is returned.";
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no crown to pay, refund the escrow instead of stranding it.
        if (liege.monarchUuid == null) {
            lapse(st, key(liege.id, FREEDOM), o, "There was no crown to pay.");
            return "Your realm has no crown to receive it.";
        }
        Coins.owe(server, st, liege.monarchUuid, o.escrow);
        Wars.liberate(liege, vassal);
        st.termsOffers.remove(key(liege.id, FREEDOM));
        st.m_77762_();

        Chronicle.proclaim(st, Chronicle.OATH, vassal.id, liege.id,
                liege.displayName + " took " + Coins.format(o.escrow) + " and released " + vassal.displayName
                        + " from its fealty.");
        broadcast(server, "\u00a76\u2696 \u00a7e" + liege.displayName + "\u00a76 has sold \u00a7e"
                + vassal.displayName + "\u00a76 its freedom. They are sovereign again.");
        Cues.toRealms(Cues.Cue.TREATY, liege, vassal);
        return null;
    }

    private static String acceptDebt(RealmState st, Realm buyer, Realm creditor, ServerPlayer crown, Offer o,
                                     long nowMs) {
        Realm about = st.realm(o.aboutRealmId);
        // The claim is only real while the debtor is still humbled by the creditor.
        if (about == null || !creditor.id.equals(about.humbledBy) || about.humbledUntilMs <= nowMs) {
            st.termsOffers.remove(key(buyer.id, DEBT));
            st.m_77762_();
            return "That claim is no longer worth anything \u2014 the debt has been settled or the debtor is gone.";
        }

        // The price goes to the selling creditor's crown.
        if (creditor.monarchUuid == null) {
            st.termsOffers.remove(key(buyer.id, DEBT));
            st.m_77762_();
            return "They have no crown to pay.";
        }
        if (!Coins.take(crown, o.price)) {
            return "The price is \u00a7f" + Coins.format(o.price) + "\u00a7c and you do not have it.";
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        Coins.owe(server, st, creditor.monarchUuid, o.price);

        about.humbledBy = buyer.id;
        st.termsOffers.remove(key(buyer.id, DEBT));
        st.m_77762_();

        Chronicle.proclaim(st, Chronicle.OATH, buyer.id, about.id,
                creditor.displayName + " sold its claim over " + about.displayName + " to " + buyer.displayName
                        + " for " + Coins.format(o.price) + ".");
        broadcast(server, "\u00a76\u2696 \u00a7e" + buyer.displayName + "\u00a76 has bought \u00a7e"
                + creditor.displayName + "\u00a76's claim over \u00a7e" + about.displayName + "\u00a76.");
        Cues.toRealms(Cues.Cue.TREATY, buyer, creditor);
        tellCrown(st, about, "\u00a7c\u2696 Your indemnity is no longer owed to \u00a7e" + creditor.displayName
                + "\u00a7c. \u00a7e" + buyer.displayName + "\u00a7c holds it now.");
        return null;
    }

    /** Declining refunds the escrow. A refusal costs the refuser nothing but the chance. */
    public static String decline(RealmState st, Realm mine, String want, long nowMs) {
        List<String> ask = new ArrayList<>();
        String kind = which(st, mine, want, ask, nowMs);
        if (kind == null) return ask.isEmpty() ? "Nothing has been put to you." : ask.get(0);
        String k = key(mine.id, kind);
        Offer o = st.termsOffers.get(k);
        if (o == null) return "Nothing has been put to you.";

        Realm from = st.realm(o.fromRealmId);
        lapse(st, k, o, null);
        if (from != null) {
            tellCrown(st, from, "\u00a7c\u2696 \u00a7e" + mine.displayName + "\u00a7c refuses your terms.");
        }
        return null;
    }

    // ------------------------------------------------------------------
    // Lapse.
    // ------------------------------------------------------------------

    private static void lapse(RealmState st, String slot, Offer o, String why) {
        st.termsOffers.remove(slot);
        if (o.escrow > 0 && o.escrowPayer != null) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            Coins.owe(server, st, o.escrowPayer, o.escrow);
        }
        o.escrow = 0;
        st.m_77762_();
        if (why != null) {
            Realm from = st.realm(o.fromRealmId);
            if (from != null) tellCrown(st, from, "\u00a77\u2696 Your offer lapsed. " + why);
        }
    }

    /** Lapses offers that have expired or whose realms no longer stand. */
    public static void sweep(RealmState st, long nowMs) {
        List<String> dead = null;
        for (Map.Entry<String, Offer> e : st.termsOffers.entrySet()) {
            // The holder's realm id is the part of the key before the last '|'.
            String holderId = e.getKey().substring(0, Math.max(0, e.getKey().lastIndexOf('|')));
            boolean orphan = st.realm(holderId) == null || st.realm(e.getValue().fromRealmId) == null;
            if (orphan || nowMs >= e.getValue().expiresMs) {
                if (dead == null) dead = new ArrayList<>();
                dead.add(e.getKey());
            }
        }
        if (dead == null) return;
        for (String slot : dead) {
            Offer o = st.termsOffers.get(slot);
            if (o != null) lapse(st, slot, o, "It went unanswered.");
        }
    }

    /** Lines describing the offer before this realm and the terms it may offer itself. */
    public static List<String> standing(RealmState st, Realm mine, long nowMs) {
        List<String> out = new ArrayList<>();
        Offer o = st.termsOffers.get(key(mine.id, FREEDOM));
        if (o == null || nowMs >= o.expiresMs) o = st.termsOffers.get(key(mine.id, DEBT));
        if (o != null && nowMs < o.expiresMs) {
            Realm from = st.realm(o.fromRealmId);
            String who = from == null ? o.fromRealmId : from.displayName;
            long mins = Math.max(0L, (o.expiresMs - nowMs) / 60_000L);
            if (FREEDOM.equals(o.kind)) {
                out.add("\u00a76\u2696 \u00a7e" + who + "\u00a76 offers \u00a7f" + Coins.format(o.price)
                        + "\u00a76 for its release \u2014 \u00a7f" + mins + "\u00a76 minute(s) to answer.");
            } else {
                Realm about = st.realm(o.aboutRealmId);
                out.add("\u00a76\u2696 \u00a7e" + who + "\u00a76 offers its claim over \u00a7e"
                        + (about == null ? o.aboutRealmId : about.displayName) + "\u00a76 for \u00a7f"
                        + Coins.format(o.price) + "\u00a76 \u2014 \u00a7f" + mins + "\u00a76 minute(s) to answer.");
            }
        } else {
            out.add("\u00a77Nothing has been put to you.");
        }
        if (mine.forcedVassal && !mine.isSovereign()) {
            Realm liege = st.realm(mine.liege);
            out.add("\u00a77You are held by \u00a7f" + (liege == null ? mine.liege : liege.displayName)
                    + "\u00a77. You may offer for your freedom: \u00a7f/realm terms offer <gold>");
        }
        // Claims this realm holds over humbled realms, which it may sell.
        for (Realm other : st.realms.values()) {
            if (other == null || !mine.id.equals(other.humbledBy)) continue;
            if (other.humbledUntilMs <= nowMs) continue;
            out.add("\u00a77You hold a claim over \u00a7f" + other.displayName
                    + "\u00a77 and may sell it: \u00a7f/realm terms offer <buyer> " + other.displayName + " <gold>");
        }
        return out;
    }

    private static String key(String realmId, String kind) {
        return realmId + "|" + kind;
    }

    /** One live offer per (recipient, kind): terms are never auctioned against themselves. */
    private static String occupied(RealmState st, Realm recipient, String kind, long nowMs) {
        Offer standing = st.termsOffers.get(key(recipient.id, kind));
        if (standing != null && nowMs < standing.expiresMs) {
            return "\u00a7e" + recipient.displayName + "\u00a7c already has terms of that kind before them. "
                    + "Wait for those to be answered.";
        }
        return null;
    }

    /** True when the two realms stand on opposite sides of a war that has not ended. */
    private static boolean atOdds(RealmState st, String a, String b) {
        for (War w : st.wars.values()) {
            if ("ended".equals(w.state)) continue;
            int sa = Wars.sideOf(w, a);
            int sb = Wars.sideOf(w, b);
            if (sa != 0 && sb != 0 && sa != sb) return true;
        }
        return false;
    }

    private static void tellCrown(RealmState st, Realm r, String msg) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || r == null) return;
        for (UUID u : new UUID[] { r.monarchUuid, r.coMonarchUuid }) {
            if (u == null) continue;
            ServerPlayer p = server.m_6846_().m_11259_(u);
            if (p != null) p.m_213846_(Component.m_237113_(msg));
        }
    }

    private static void broadcast(MinecraftServer server, String msg) {
        if (server == null) return;
        server.m_6846_().m_240416_(Component.m_237113_(msg), false);
    }

    /** Lowercase label for an offer kind; empty for null. */
    public static String kindLabel(String kind) {
        return kind == null ? "" : kind.toLowerCase(Locale.ROOT);
    }
}
