/*
 * Ranks realms from FLEDGLING up to HEGEMONY, each tier carrying display text and minimum counts.
 * of() gathers a realm's member count, validated settlements, ruled chunks, capital rank and
 * vassal count, then keeps the last real tier in declaration order whose minimums are all met.
 * capIndex turns a capital tier name into the rank that reqCap is compared against.
 */
package com.draroza.realm;

/** Lords/Counts/Kings — the tier is computed from members, towns, land, capital tier and vassals. */
public enum RealmTier {
    /**
     * real is false only here, so the loop in of() never selects FLEDGLING; it is returned only as
     * the starting fallback.
     */
    FLEDGLING("Fledgling Realm", "§8", "·", "Lord", 0, 0, 0, 0, 0, false),
    LORDSHIP("Lordship", "§7", "⚑", "Lord", 1, 0, 1, 0, 0, true),
    COUNTY("County", "§a", "❖", "Count", 2, 1, 30, 3, 0, true),
    DUCHY("Duchy", "§b", "♦", "Duke", 3, 3, 70, 4, 0, true),
    GRAND_DUCHY("Grand Duchy", "§3", "✜", "Grand Duke", 5, 4, 130, 5, 0, true),
    KINGDOM("Kingdom", "§6", "♔", "King", 7, 6, 150, 6, 1, true),
    EMPIRE("Empire", "§d", "♛", "Emperor", 10, 8, 175, 7, 2, true),
    HEGEMONY("Hegemony", "§4", "☀", "Hegemon", 14, 10, 195, 7, 3, true);

    public final String label, color, sym, title;
    public final int reqMembers, reqTowns, reqChunks, reqCap, reqVassals;
    public final boolean real;

    RealmTier(String label, String color, String sym, String title,
              int reqMembers, int reqTowns, int reqChunks, int reqCap, int reqVassals, boolean real) {
        this.label = label; this.color = color; this.sym = sym; this.title = title;
        this.reqMembers = reqMembers; this.reqTowns = reqTowns; this.reqChunks = reqChunks;
        this.reqCap = reqCap; this.reqVassals = reqVassals; this.real = real;
    }

    /**
     * The array position is the capital rank: KINGDOM's reqCap of 6 needs at least a "town", and
     * EMPIRE's 7 needs a "city".
     */
    private static final String[] CAP = {"none","hamlet","manor","village","keep","castle","town","city"};
    public static int capIndex(String tier) {
        for (int i = 0; i < CAP.length; i++) if (CAP[i].equals(tier)) return i;
        // An unknown or null name ranks 0, the same as "none".
        return 0;
    }

    public static int validatedTowns(Realm r) {
        int n = 0; for (Settlement s : r.settlements) if (s.validated) n++; return n;
    }

    /** Highest real tier whose member, town, chunk, capital and vassal requirements are
     *  all met; FLEDGLING otherwise. Chunks count march land plus fief land, and vassals
     *  count sworn vassals plus governors. */
    public static RealmTier of(Realm r) {
        // A realm with no members is counted as having one, which meets LORDSHIP's member
        // requirement.
        int members = r.members.isEmpty() ? 1 : r.members.size();
        int towns = validatedTowns(r);
        int chunks = com.draroza.claims.Marches.ruledChunks(r)
                + com.draroza.claims.Fiefs.chunkCount(r);
        int cap = capIndex(r.capital.tier);
        int vassals = r.vassals.size() + governors(r);
        RealmTier best = FLEDGLING;
        // Every threshold is non-decreasing down the list, so the last tier that passes is the
        // highest: 3 members, 3 towns, 80 chunks, a "keep" (rank 4) and no vassals give DUCHY,
        // because GRAND_DUCHY needs 5 members.
        for (RealmTier t : values()) {
            if (!t.real) continue;
            if (members >= t.reqMembers && towns >= t.reqTowns && chunks >= t.reqChunks
                    && cap >= t.reqCap && vassals >= t.reqVassals) best = t;
        }
        return best;
    }

    /** Distinct members other than the crown holders who govern one of the realm's settlements. */
    public static int governors(Realm r) {
        java.util.Set<java.util.UUID> seen = new java.util.HashSet<>();
        for (Settlement s : r.settlements) {
            java.util.UUID g = s.governorUuid;
            // Crown holders and non-members are excluded, and the set counts a governor of several
            // settlements once.
            if (g != null && r.isMember(g) && !g.equals(r.monarchUuid) && !g.equals(r.coMonarchUuid)) seen.add(g);
        }
        return seen.size();
    }

    public String tag() { return color + sym + " " + label; }
    public String tagPlain() { return sym + " " + label; }
}
