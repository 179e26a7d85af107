package com.draroza.diplomacy;

import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;
import com.draroza.realm.Chronicle;
import com.draroza.realm.Epithets;
import com.draroza.realm.Realm;
import com.draroza.sound.Cues;
import com.draroza.war.War;
import com.draroza.war.Wars;

import java.util.Iterator;
import java.util.Map;

/**
 * Diplomacy: fealty offers, alliances and trust between realms.
 *
 * <p>Fealty offers are directed and expire; acceptance by the other side
 * closes them. Mutual alliance grants friendly-fire exemption (see
 * {@link AlliedShield}).</p>
 */
public final class Diplomacy {

    private Diplomacy() {}

    /**
     * Result of a diplomacy action, for commands to report. {@code sealed} is
     * set only on an {@code ok} result, when this action completed the pact or
     * alliance.
     */
    public record Result(boolean ok, boolean sealed, String message) { }

    /** A failed result; sealing is meaningless on error. */
    private static Result err(String msg) {
        return new Result(false, false, msg);
    }

    /** A successfully-recorded offer. */
    private static final Result RECORDED = new Result(true, false, null);
    /** Reciprocation completed. */
    private static final Result SEALED = new Result(true, true, null);

    // --------------------------------------------------------------- fealty

    public static String offerKey(String liegeId, String vassalId) {
        // The key is always "liege:vassal", whichever side offered. The stored value is the id of
        // the realm that made the offer.
        return liegeId + ":" + vassalId;
    }

    /**
     * Offer to become <em>liege</em>'s vassal. Sealed at once when they had
     * already offered to take this realm as vassal.
     */
    public static Result submit(RealmState s, Realm me, Realm liege) {
        if (liege == null) {
            return err("No such realm.");
        }
        if (me.id.equals(liege.id)) {
            return err("You cannot swear fealty to yourself.");
        }
        if (!me.isSovereign()) {
            return err("You already serve a liege — renounce or rebel first.");
        }
        if (!liege.isSovereign()) {
            return err("That realm is itself a vassal and cannot take vassals.");
        }
        // The hierarchy is one level deep: a realm holding vassals cannot itself serve.
        if (!me.vassals.isEmpty()) {
            return err("Release your own vassals before swearing fealty.");
        }

        // Sweep stale offers before honouring any.
        pruneOffers(s, System.currentTimeMillis());
        String key = offerKey(liege.id, me.id);
        String prior = s.vassalOffers.get(key);
        // The stored initiator is the liege, so this is the reciprocal half. If the initiator was
        // this realm, the put below overwrites the offer and restarts its clock.
        if (liege.id.equals(prior)) {
            return sealChecked(s, liege, me); // they had already offered — complete
        }
        s.vassalOffers.put(key, me.id);
        s.vassalOfferMs.put(key, System.currentTimeMillis());
        s.m_77762_();
        return RECORDED;
    }

    /**
     * Offer to take <em>vassal</em> as a vassal. Sealed at once when they had
     * already offered to swear fealty to this realm.
     */
    public static Result vassalize(RealmState s, Realm me, Realm vassal) {
        if (vassal == null) {
            return err("No such realm.");
        }
        if (me.id.equals(vassal.id)) {
            return err("You cannot vassalize yourself.");
        }
        if (!me.isSovereign()) {
            return err("You are a vassal yourself — you cannot take vassals.");
        }
        if (!vassal.isSovereign()) {
            return err("That realm already serves a liege.");
        }
        if (!vassal.vassals.isEmpty()) {
            return err("That realm has vassals of its own.");
        }

        // Sweep stale offers before honouring any.
        pruneOffers(s, System.currentTimeMillis());
        String key = offerKey(me.id, vassal.id);
        String prior = s.vassalOffers.get(key);
        // The stored initiator is the vassal, so this call completes the pact.
        if (vassal.id.equals(prior)) {
            return sealChecked(s, me, vassal);
        }
        s.vassalOffers.put(key, me.id);
        s.vassalOfferMs.put(key, System.currentTimeMillis());
        s.m_77762_();
        return RECORDED;
    }

    /**
     * Forget offers that can no longer stand: those whose realms are gone and
     * those older than the offer TTL.
     */
    public static void pruneOffers(RealmState s, long now) {
        Iterator<Map.Entry<String, String>> it = s.vassalOffers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> e = it.next();
            String[] parts = e.getKey().split(":", 2);
            Long offeredAt = s.vassalOfferMs.get(e.getKey());
            // An offer with no timestamp survives this sweep, even if its realms are gone. It only
            // ages out on a later sweep.
            if (offeredAt == null) {
                // Offer without a timestamp: start its clock now rather than
                // dropping it.
                s.vassalOfferMs.put(e.getKey(), now);
                continue;
            }
            // A key without a colon counts as gone.
            boolean gone = parts.length != 2
                    || s.realm(parts[0]) == null
                    || s.realm(parts[1]) == null;
            // Expiry is strict: an offer exactly TTL old is kept.
            if (gone || now - offeredAt > DrarozaConfig.FEALTY_OFFER_TTL_MS) {
                it.remove();
                s.vassalOfferMs.remove(e.getKey());
                s.m_77762_();
            }
        }
        // Drops timestamps left with no matching offer.
        s.vassalOfferMs.keySet().retainAll(s.vassalOffers.keySet());
    }

    /** Accept a pending offer from {@code other} in either direction. */
    public static Result accept(RealmState s, Realm me, Realm other) {
        if (other == null) {
            return err("No such realm.");
        }
        // Sweep stale offers before honouring any.
        pruneOffers(s, System.currentTimeMillis());
        String asLiege = offerKey(me.id, other.id);   // me as liege
        String asVassal = offerKey(other.id, me.id);  // me as vassal
        String liegeOfferBy = s.vassalOffers.get(asLiege);
        String vassalOfferBy = s.vassalOffers.get(asVassal);
        // Only an offer made by the other side can be accepted. If both directions are pending,
        // this realm acting as liege wins.
        if (liegeOfferBy != null && !me.id.equals(liegeOfferBy)) {
            return sealChecked(s, me, other);
        }
        if (vassalOfferBy != null && !me.id.equals(vassalOfferBy)) {
            return sealChecked(s, other, me);
        }
        return err("No pending fealty offer from " + other.displayName + ".");
    }

    /**
     * Checks that the pact is still lawful, then either seals it outright or
     * begins the homage ritual.
     */
    private static Result sealChecked(RealmState s, Realm liege, Realm vassal) {
        if (liege.id.equals(vassal.id)) {
            s.vassalOffers.remove(offerKey(liege.id, vassal.id));
            return err("That offer is no longer valid.");
        }

        String why = illegal(s, liege, vassal);
        if (why != null) {
            // An unlawful pact removes its offer, so it cannot be accepted again.
            return staleOffer(s, liege, vassal, why);
        }

        var begin = HomageRitual.begin(s, liege, vassal);
        if (begin.sealedOutright()) {
            seal(s, liege, vassal);
            return SEALED;
        }
        // Reported with ok true, sealed false and the message "KNEELING". A recorded offer has a
        // null message instead.
        if (begin.started()) {
            // {@code ok} here means only that the homage ritual has begun.
            return new Result(true, false, "KNEELING");
        }
        return err(begin.refusal());
    }

    /**
     * What no longer permits this pact — or {@code null} if it is still
     * lawful. Also refuses realms on opposite sides of an ongoing war.
     */
    static String illegal(RealmState s, Realm liege, Realm vassal) {
        String why = illegal(liege, vassal);
        if (why != null) {
            return why;
        }
        for (War w : s.wars.values()) {
            // Ended wars are skipped. A side of 0 means the realm takes no part in that war.
            if ("ended".equals(w.state)) {
                continue;
            }
            int sideLiege = Wars.sideOf(w, liege.id);
            int sideVassal = Wars.sideOf(w, vassal.id);
            // Realms on the same side of a war may still swear.
            if (sideLiege != 0 && sideVassal != 0 && sideLiege != sideVassal) {
                return "You are at war with each other — make peace first.";
            }
        }
        return null;
    }

    /** The shape of the pact on its own, without wars. Returns {@code null} if lawful. */
    static String illegal(Realm liege, Realm vassal) {
        if (liege == null || vassal == null) {
            return "That realm is gone.";
        }
        if (liege.id.equals(vassal.id)) {
            return "A realm cannot swear to itself.";
        }
        if (!vassal.isSovereign()) {
            return "They already serve a liege.";
        }
        if (!liege.isSovereign()) {
            return "That realm is itself a vassal and cannot take vassals.";
        }
        if (!vassal.vassals.isEmpty()) {
            return "They have vassals of their own now.";
        }
        return null;
    }

    private static Result staleOffer(RealmState s, Realm liege, Realm vassal, String why) {
        s.vassalOffers.remove(offerKey(liege.id, vassal.id));
        s.m_77762_();
        return err(why + " That offer has lapsed.");
    }

    /** Withdraw or refuse any pending fealty offer between the two realms, in either direction. */
    public static boolean decline(RealmState s, Realm me, Realm other) {
        boolean removed = s.vassalOffers.remove(offerKey(me.id, other.id)) != null;
        removed |= s.vassalOffers.remove(offerKey(other.id, me.id)) != null;
        if (removed) {
            s.m_77762_();
        }
        return removed;
    }

    /**
     * Seal fealty between liege and vassal unconditionally. Performs no
     * lawfulness checks; callers must have checked the pair first.
     */
    public static void sealNow(RealmState s, Realm liege, Realm vassal) {
        seal(s, liege, vassal);
    }

    /** Seal the pair, record it in the chronicle and credit the liege's epithet. */
    private static void seal(RealmState s, Realm liege, Realm vassal) {
        // Runs before setVassal so that a vassal still sworn elsewhere is detached first. This
        // case is reachable through sealNow, which skips all checks.
        Wars.detachFromOldLiege(s, vassal, liege);

        Wars.setVassal(liege, vassal, false); // not forced — mutual acceptance
        vassal.swornAtMs = System.currentTimeMillis();
        // Only this direction's key is cleared. A reverse offer between the pair may remain.
        s.vassalOffers.remove(offerKey(liege.id, vassal.id));

        liege.oathsKept++;
        vassal.oathsKept++;
        Chronicle.proclaim(s, Chronicle.OATH, vassal.id, liege.id,
                vassal.displayName + " swore fealty to " + liege.displayName + ".");
        Cues.toRealms(
                Cues.Cue.FEALTY, liege, vassal);
        Epithets.credit(
                s, liege, Epithets.Deed.VASSAL);
        s.m_77762_();
    }

    /**
     * Renounce fealty. Refused for vassals subjugated by war, while either
     * realm is at war, and within the oath's renounce cooldown. A liege in
     * interregnum counts as having abandoned the vassal, which lifts all of
     * these restrictions.
     */
    public static Result renounce(RealmState s, Realm me) {
        if (me.isSovereign()) {
            return err("You serve no liege.");
        }
        Realm liege = s.realm(me.liege);
        long now = System.currentTimeMillis();
        // A missing liege does not count as abandonment, so every restriction below still applies.
        boolean abandoned = liege != null && liege.inInterregnum(now);
        if (me.forcedVassal && !abandoned) {
            return err("You were subjugated by war — you must §crebel§r to break free.");
        }
        if (!abandoned
                && (Wars.isRealmInAnyWar(s, me.id)
                || (liege != null && Wars.isRealmInAnyWar(s, liege.id)))) {
            return err("Not while you or your liege are at war. Renounce in peace, or rebel.");
        }
        // This is the remaining time in ms. Hours are floored, then raised to at least 1:
        // 5,400,000 ms shows 1h, and 1,000,000 ms also shows 1h.
        long cooldownLeftMs = me.swornAtMs + DrarozaConfig.FEALTY_RENOUNCE_COOLDOWN_MS - now;
        // A swornAtMs of 0 or less means no oath time was recorded, so there is no cooldown.
        if (!abandoned && me.swornAtMs > 0 && cooldownLeftMs > 0) {
            return err("Your oath is too fresh to renounce. §7"
                    + Math.max(1, cooldownLeftMs / 3_600_000) + "h remain.");
        }
        Chronicle.proclaim(s, Chronicle.DEFIANCE, me.id,
                liege == null ? null : liege.id,
                abandoned
                ? me.displayName + " renounced its fealty to "
                + liege.displayName + ", whose crown has not been seen in many days."
                : me.displayName + " renounced its fealty to "
                        + (liege != null ? liege.displayName : "its liege") + ", openly and before any blow was struck.");
        Cues.toRealms(
                Cues.Cue.FAITH_BROKEN, me, liege);
        if (liege != null) {
            Wars.liberate(liege, me);
        } else {
            me.liege = "";
            me.forcedVassal = false;
        }
        s.m_77762_();
        return RECORDED;
    }

    /** The liege releases a vassal — an act of grace. */
    public static Result release(RealmState s, Realm me, Realm vassal) {
        if (vassal == null) {
            return err("No such realm.");
        }
        if (!me.id.equals(vassal.liege)) {
            return err("They are not your vassal.");
        }
        // Grace, not defiance: a favourable chronicle entry.
        Chronicle.proclaim(s, Chronicle.OATH, me.id, vassal.id,
                me.displayName + " released " + vassal.displayName
                        + " from its fealty — an act of grace.");
        Wars.liberate(me, vassal);
        s.m_77762_();
        return RECORDED;
    }

    /** Propose alliance. Mutual once both directions are set. */
    public static Result ally(RealmState s, Realm me, Realm other) {
        if (other == null) {
            return err("No such realm.");
        }
        if (me.id.equals(other.id)) {
            return err("You cannot ally yourself.");
        }
        // Oathbreaker brands bar alliances until they lapse.
        long now = System.currentTimeMillis();
        if (me.forswornUntilMs > now) {
            return err("Your realm is branded an oathbreaker. No crown will deal with you yet.");
        }
        if (other.forswornUntilMs > now) {
            return err(other.displayName
                    + " is branded an oathbreaker — their word is worth nothing until the brand lapses.");
        }
        // Only this realm's own direction is checked. Proposing again after sealing is refused the
        // same way.
        if (me.allies.contains(other.id)) {
            return err("You have already offered alliance to them.");
        }

        me.allies.add(other.id);
        s.m_77762_();
        // SEALED goes to whichever realm completes the pair second.
        return other.allies.contains(me.id) ? SEALED : RECORDED;
    }

    /** Revoke alliance from both sides. */
    public static boolean unally(RealmState s, Realm me, Realm other) {
        if (other == null) {
            return false;
        }
        boolean removed = me.allies.remove(other.id);
        // Both directions are cleared, including an offer the other side never reciprocated.
        removed |= other.allies.remove(me.id);
        if (removed) {
            s.m_77762_();
        }
        return removed;
    }

    public static boolean allied(Realm a, Realm b) {
        return a != null && b != null
                && a.allies.contains(b.id) && b.allies.contains(a.id);
    }

    /** Trust another realm. False if it was already trusted or is this realm. */
    public static boolean trust(RealmState s, Realm me, Realm other) {
        // Trusting oneself is refused here. untrust has no matching self check.
        if (other == null || me.id.equals(other.id)) {
            return false;
        }
        boolean added = me.trusted.add(other.id);
        if (added) {
            s.m_77762_();
        }
        return added;
    }

    /** Withdraw trust. False if there was none to withdraw. */
    public static boolean untrust(RealmState s, Realm me, Realm other) {
        if (other == null) {
            return false;
        }
        boolean removed = me.trusted.remove(other.id);
        if (removed) {
            s.m_77762_();
        }
        return removed;
    }
}
