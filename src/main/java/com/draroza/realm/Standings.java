package com.draroza.realm;

import com.draroza.core.RealmState;

/**
 * The scores realms are ranked by.
 */
public final class Standings {
    private Standings() {}

    /**
     * The realm's might, combined from members, validated towns, seated vassals, land, rung,
     * capital tier and war wins.
     */
    public static int might(RealmState st, Realm r) {
        int members = r.members.size();
        int towns = RealmTier.validatedTowns(r);
        int vassals = vassals(st, r);
        // Worked example: 3 members, 2 towns, 1 vassal, 41 chunks, rung 1, capital index 2 and 1
        // war win give 30 + 30 + 40 + 20.5 + 35 + 12 + 25 = 192.5, which rounds to 193.
        return (int) Math.round(
                members * 10 + towns * 15
                + vassals * 40
                + chunks(r) * 0.5 // land is a little worth on its own
                + rung(r) * 35
                + RealmTier.capIndex(r.capital.tier) * 6
                + r.warWins * 25);
    }

    /** Renown from war wins and kept oaths; broken oaths cost more than kept ones earn. */
    public static int renown(Realm r) {
        // The score can go negative: 0 wins, 1 kept oath and 1 broken oath gives -10.
        return r.warWins * 25 + r.oathsKept * 10 - r.oathsBroken * 20;
    }

    /** The realm's rung: its tier's ordinal less one, never below zero. */
    public static int rung(Realm r) {
        // The two lowest tiers both give rung 0.
        return Math.max(0, RealmTier.of(r).ordinal() - 1);
    }

    /** Total holdings — claimed territory plus the chunks the fiefs cover. */
    public static int chunks(Realm r) {
        return r.territory.size() + com.draroza.claims.Fiefs.chunkCount(r);
    }

    /** How many of the realm's vassals still exist. */
    public static int vassals(RealmState st, Realm r) {
        int n = 0;
        // Vassal ids whose realm no longer exists are not counted.
        for (String v : r.vassals)
            if (st.realm(v) != null) n++;
        return n;
    }

    /** Bodies under this crown: its own members plus every living vassal's. */
    public static int subjects(RealmState st, Realm r) {
        int n = r.members.size();
        // Only direct vassals count; a vassal's own vassals are not added.
        for (String v : r.vassals) {
            Realm vr = st.realm(v);
            if (vr != null) n += vr.members.size();
        }
        return n;
    }
}
