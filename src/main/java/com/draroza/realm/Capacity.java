package com.draroza.realm;

import com.draroza.camps.Camp;
import com.draroza.camps.CampDefence;
import com.draroza.claims.Fiefs;
import com.draroza.claims.RealmClaims;
import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;

import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * What a realm can hold, read against everything that scales it.
 *
 * TERRITORY counts the validated Capital plus every seated Settlement, but only
 * as many of them as the realm has ACTIVE members to hold (see {@link #settlementsCounted}).
 *
 * Humiliation alters what a realm may hold: a humbled realm forfeits an
 * indemnity to the realm that humbled it (see {@link #claimLimit(RealmState, Realm)}).
 */
public final class Capacity {
    private Capacity() {}

    /** The outcome of a claim check: allowed, or refused with a reason. */
    public record Gate(boolean ok, String reason) {}

    private static final Gate OK = new Gate(true, null);

    /** Stands in for the capital seat in {@link #seatTooClose}; the capital is no
     *  row in {@link Realm#settlements}. */
    public static final String THE_CAPITAL = "__capital__";

    private static Gate no(String why) {
        return new Gate(false, why);
    }

    /** True claim count: the chunks in the realm's territory. */
    public static int claimed(Realm r) { return r == null ? 0 : r.territory.size(); }

    /**
     * Whether a chunk lies outside the realm's frontier radius around its capital.
     * Without a capital, or in another dimension, everything is frontier.
     */
    public static boolean isFrontier(Realm realm, String dim, int cx, int cz) {
        if (realm == null || realm.capital == null) return true;
        if (!dim.equals(realm.capital.dimension)) return true;
        // Chebyshev distance, so the frontier edge is a square around the capital. With the
        // capital at chunk (10,10), chunk (13,8) is 3 away.
        int d = Math.max(Math.abs(realm.capital.chunkX - cx), Math.abs(realm.capital.chunkZ - cz));
        return d > DrarozaConfig.FRONTIER_RADIUS;
    }

    /** How many settlements a realm consists of -- its capital (if validated and
     *  tiered) plus its towns. */
    public static int settlementsHeld(Realm r) {
        if (r == null) return 0;
        // The capital counts only once it is validated and tiered. Every settlement row counts
        // whatever its state.
        return (r.capital != null && r.capital.validated && !"none".equals(r.capital.tier) ? 1 : 0)
                + r.settlements.size();
    }

    /** The ACTIVE members a realm has to hold settlements with. */
    public static int activeMembers(Realm r) {
        // An empty or missing realm still counts as one member, so the member term and the
        // settlement cap never drop to zero.
        if (r == null || r.members.isEmpty()) return 1;
        // The L literal makes the multiply long. For example, 14 days is 1,209,600,000 ms.
        long cutoff = System.currentTimeMillis() - DrarozaConfig.ACTIVE_MEMBER_DAYS * 86_400_000L;
        int n = 0;
        for (Member m : r.members.values()) if (m.lastSeenMs >= cutoff) n++;
        return Math.max(1, n);            // never zero
    }

    /** Whether any member of the realm has been seen within the active window. */
    public static boolean hasLivingMember(Realm r) {
        if (r == null || r.members.isEmpty()) return false;
        long cutoff = System.currentTimeMillis() - DrarozaConfig.ACTIVE_MEMBER_DAYS * 86_400_000L;
        for (Member m : r.members.values()) if (m.lastSeenMs >= cutoff) return true;
        return false;
    }

    /** Settlements that actually count toward TERRITORY -- whichever is fewer, the
     *  settlements held or the members to hold them. */
    public static int settlementsCounted(Realm r) {
        // For example, 4 settlements held with 2 active members gives 2 counted. The other 2 buy
        // no land.
        return Math.min(settlementsHeld(r), activeMembers(r));
    }

    /**
     * The tribute a realm earns from its vassals. Only vassals with a living member
     * pay; forced and voluntary vassals pay their configured rates.
     */
    public static int tributeReceived(RealmState st, Realm r) {
        if (st == null || r == null || r.vassals.isEmpty()) return 0;
        int n = 0;
        for (String id : r.vassals) {
            Realm v = st.realm(id);
            // Unknown vassal ids and vassals with no member seen in the window pay nothing.
            if (v == null || !hasLivingMember(v)) continue;
            n += v.forcedVassal ? DrarozaConfig.TRIBUTE_FORCED_CHUNKS : DrarozaConfig.TRIBUTE_VOLUNTARY_CHUNKS;
        }
        return n;
    }

    /** The tribute a realm OWES as a vassal: a flat figure by forced/voluntary
     *  standing, NOT scaled to the vassal's size. */
    public static int tributeOwed(RealmState st, Realm r) {
        if (st == null || r == null || r.isSovereign()) return 0;
        if (st.realm(r.liege) == null) return 0;      // a realm whose lord is gone owes nothing
        return r.forcedVassal ? DrarozaConfig.TRIBUTE_FORCED_CHUNKS : DrarozaConfig.TRIBUTE_VOLUNTARY_CHUNKS;
    }

    /** Full claim limit: the base limit plus tribute received, minus tribute owed,
     *  plus indemnities drawn, minus indemnity owed, clamped to MIN_CHUNKS..HARD_CAP. */
    public static int claimLimit(RealmState st, Realm r) {
        // This uses the already clamped base limit, so tribute and indemnity adjust a value within
        // MIN_CHUNKS..HARD_CAP before the result is clamped again.
        int base = claimLimit(r);
        long now = System.currentTimeMillis();
        // Using one timestamp for drawn and owed keeps both sides of an indemnity consistent
        // within the call.
        int v = base + tributeReceived(st, r) - tributeOwed(st, r)
                + humiliationDrawn(st, r, now) - humiliationOwed(r, now);
        return Math.max(DrarozaConfig.MIN_CHUNKS, Math.min(DrarozaConfig.HARD_CAP, v));
    }

    /** Base claim limit: base + membership + counted settlements + capital tier bonus,
     *  clamped to MIN_CHUNKS..HARD_CAP. */
    public static int claimLimit(Realm r) {
        if (r == null) return DrarozaConfig.MIN_CHUNKS;
        int m = activeMembers(r);
        int s = settlementsCounted(r);
        int v = DrarozaConfig.BASE_CHUNKS
                + m * DrarozaConfig.CHUNKS_PER_MEMBER
                + s * DrarozaConfig.CHUNKS_PER_SETTLEMENT
                + (r.capital != null ? DrarozaConfig.claimBonus(r.capital.tier) : 0);
        return Math.max(DrarozaConfig.MIN_CHUNKS, Math.min(DrarozaConfig.HARD_CAP, v));
    }

    /* ------------------------------------------------------------------
     * HUMILIATION. While humbled, a beaten realm pays an indemnity out of
     * its claim limit to the realm that humbled it. */
    /** The indemnity a humbled realm owes: a few chunks, never more than a fraction
     *  of its own base limit. */
    public static int humiliationOwed(Realm r, long nowMs) {
        // humbledUntilMs at or before now means the humbling has lapsed.
        if (r == null || r.humbledUntilMs <= nowMs) return 0;
        // An indemnity is a few chunks, and never more than a share of the realm's own limit.
        int cap = Math.max(1, claimLimit(r) / DrarozaConfig.HUMILIATION_INDEMNITY_DIVISOR);
        return Math.min(DrarozaConfig.HUMILIATION_INDEMNITY_CHUNKS, cap);
    }

    /** The indemnities a realm draws from every realm it has humbled. */
    public static int humiliationDrawn(RealmState st, Realm r, long nowMs) {
        if (st == null || r == null) return 0;
        int n = 0;
        for (Realm other : st.realms.values()) {
            // A null humbledBy never equals r.id, so realms never humbled are skipped.
            if (other != null && r.id.equals(other.humbledBy))
                n += humiliationOwed(other, nowMs);
        }
        return n;
    }

    /** Whether a realm may claim the given chunk, and if not, why. */
    public static Gate check(RealmState st, Realm realm, String dim, int cx, int cz) {
        if (realm == null) return no("Your realm data is missing.");
        // Without a crowned capital nothing else is checked.
        if (realm.capital == null || !realm.capital.validated || "none".equals(realm.capital.tier))
            return no("Your realm has no validated capital \u2014 crown one of your towns first.");
        if (realm.expansionLocked) {
            // Remaining hours round down, shown as at least 1h. A lock whose time has passed but
            // is still set gets the second message.
            long left = realm.expansionLockUntilMs - System.currentTimeMillis();
            return no(left > 0L
                    ? "Your realm is in arrears. Expansion returns in " + Math.max(1L, left / 3600000L) + "h."
                    : "Your realm is in arrears. Stay active \u2014 expansion returns a day after your return.");
        }
        // A standing camp refuses the chunk before ownership is checked.
        Camp camp = CampDefence.standingNear(ServerLifecycleHooks.getCurrentServer(), dim, cx, cz, 0, 1);
        if (camp != null) {
            return no("The camp of \u00a7e" + camp.name
                    + "\u00a7c holds this ground. \u00a77Beat it (clear its men) and it is yours to claim.");
        }
        Realm owner = RealmClaims.owner(st, dim, cx, cz);
        if (owner != null) {
            if (!owner.id.equals(realm.id))
                return no(owner.displayName + " holds this chunk. Win a war to take it.");
            // Own land is refused either way; the message only says whether it is fief or plain
            // territory.
            return Fiefs.covered(realm, dim, cx, cz)
                    ? no("This is part of your fief \u2014 the land your town holds for free. Claim beyond it to expand.")
                    : no("Your realm already holds this chunk.");
        }
        int current = claimed(realm);
        int limit = claimLimit(st, realm);
        // Uses >= because the limit can fall below land already held, for example when members go
        // inactive.
        if (current >= limit) {
            int held = settlementsHeld(realm);
            int counted = settlementsCounted(realm);
            // Fires only when settlements outnumber active members, and names the gap. Held 5 with
            // 3 counted reads "2 of your 5".
            String remedy = held > counted
                    ? "\u00a7c" + (held - counted) + " of your " + held
                    + " settlements stand unpeopled and buy no land \u2014 your capital and towns together may number no more than your "
                    + activeMembers(realm) + " active member(s). Bring people into the realm."
                    : "\u00a7cGrow your people or found settlements to expand.";
            return no("Claim limit reached (" + current + "/" + limit + "). " + remedy);
        }
        // Outside the capital's and settlements' radii, new land must touch the realm.
        if (DrarozaConfig.ADJACENCY_REQUIRED && !withinCapitalRadius(realm, dim, cx, cz)
                && !withinSettlementRadius(realm, dim, cx, cz)) {
            if (!adjacent(st, realm, dim, cx, cz))
                return no("New territory must border your realm, or lie near your capital.");
            return OK;
        }
        return OK;
    }

    private static boolean withinCapitalRadius(Realm r, String dim, int cx, int cz) {
        Capital c = r.capital;
        if (c == null || !dim.equals(c.dimension)) return false;
        int radius = DrarozaConfig.capitalRadius(c.tier);
        // Square and inclusive: a chunk exactly radius away still counts as inside.
        return Math.max(Math.abs(c.chunkX - cx), Math.abs(c.chunkZ - cz)) <= radius;
    }

    private static boolean withinSettlementRadius(Realm r, String dim, int cx, int cz) {
        for (Settlement s : r.settlements) {
            if (!dim.equals(s.dimension)) continue;
            // Settlements take their radius from the same tier table as the capital.
            int radius = DrarozaConfig.capitalRadius(s.tier);
            if (Math.max(Math.abs(s.chunkX - cx), Math.abs(s.chunkZ - cz)) <= radius) return true;
        }
        return false;
    }

    /** Whether any of the eight neighbouring chunks belongs to the realm. */
    private static boolean adjacent(RealmState st, Realm r, String dim, int cx, int cz) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Diagonal neighbours count as bordering, but the target chunk itself does not.
                if (dx == 0 && dz == 0) continue;
                Realm n = RealmClaims.owner(st, dim, cx + dx, cz + dz);
                if (n != null && n.id.equals(r.id)) return true;
            }
        }
        return false;
    }

    /* ---- settlement spacing -------------------------------------------- */

    /** Whether a seat of {@code proposedRadius} fits at a point, given every other
     *  seat and any standing camp: null where it does, otherwise the reason it does not.
     *
     *  {@code excludeRealmId}/{@code excludeSeatId} name the seat being MOVED, so it
     *  does not quarrel with its own footprint. {@link #THE_CAPITAL} stands in for
     *  the capital seat. */
    public static String seatTooClose(RealmState st, String dim, int cx, int cz, int proposedRadius,
            String excludeRealmId, String excludeSeatId) {
        // Two seats must sit at least both radii plus the buffer apart. With radii 3 and 2 and a
        // buffer of 2, 7 chunks are needed and 6 is refused.
        int buffer = DrarozaConfig.MIN_TOWN_SPACING_CHUNKS;
        for (Realm r : st.realms.values()) {
            boolean same = r.id.equals(excludeRealmId);
            Capital c = r.capital;
            // Only placed capitals block. The capital is skipped only when it is this realm's and
            // THE_CAPITAL is the seat being moved.
            if (c != null && c.isPlaced() && dim.equals(c.dimension) && (!same || !THE_CAPITAL.equals(excludeSeatId))) {
                int need = DrarozaConfig.capitalRadius(c.tier) + proposedRadius + buffer;
                int actual = Math.max(Math.abs(c.chunkX - cx), Math.abs(c.chunkZ - cz));
                if (actual < need) {
                    return "Too close to \u00a7e" + r.displayName + "\u00a7c's seat of \u00a7e" + c.name
                            + "\u00a7c \u2014 \u00a7f" + actual + "\u00a7c chunks away, and \u00a7f" + need
                            + "\u00a7c are needed.";
                }
            }
            for (Settlement s : r.settlements) {
                // && binds tighter than ||, so the seat is skipped for another dimension, or when
                // it is the moved seat of the same realm.
                if (!dim.equals(s.dimension) || same && s.id.equals(excludeSeatId)) continue;
                int need = DrarozaConfig.capitalRadius(s.tier) + proposedRadius + buffer;
                int actual = Math.max(Math.abs(s.chunkX - cx), Math.abs(s.chunkZ - cz));
                if (actual < need) {
                    return "Too close to \u00a7e" + s.name + "\u00a7c \u2014 \u00a7f" + actual
                            + "\u00a7c chunks away, and \u00a7f" + need + "\u00a7c are needed.";
                }
            }
        }
        // Camps are checked against the proposed footprint, not just the centre chunk.
        Camp camp = CampDefence.standingNear(ServerLifecycleHooks.getCurrentServer(), dim, cx, cz, proposedRadius, 3);
        if (camp != null) {
            return "The camp of \u00a7e" + camp.name
                    + "\u00a7c still stands here. \u00a77Beat it (clear its men) before you seat a realm or town near it.";
        }
        return null;
    }
}
