package com.draroza.claims;

import com.draroza.core.RealmState;
import com.draroza.realm.ChunkRef;
import com.draroza.realm.Realm;

import java.util.HashMap;
import java.util.Map;

/**
 * Fast ownership lookup over the realm ledger.
 *
 * <p>Ownership is resolved against a chunk index that is rebuilt whenever the
 * ledger's version changes, instead of scanning every realm's chunk list.
 */
public final class RealmClaims {

    /**
     * ownerId builds keys as dimension;cx;cz. Lookups only succeed if c.key() and Fiefs produce
     * keys in that same form.
     */
    private static final Map<String, String> INDEX = new HashMap<>(); // chunkKey -> realmId
    /**
     * A value of -1 marks that no index has been built yet.
     */
    private static int builtVersion = -1;
    /** The ledger the index was built from; a version is only meaningful within one ledger. */
    private static RealmState builtFor;

    private RealmClaims() {}

    /** The id of the realm that holds this chunk, or null for "wilderness". */
    public static String ownerId(RealmState st, String dimension, int cx, int cz) {
        ensure(st);
        return INDEX.get(dimension + ";" + cx + ";" + cz);
    }

    public static Realm owner(RealmState st, String dimension, int cx, int cz) {
        String id = ownerId(st, dimension, cx, cz);
        return id == null ? null : st.realm(id);
    }

    private static void ensure(RealmState st) {
        if (st == builtFor && st.version == builtVersion) return;
        INDEX.clear();
        for (Realm r : st.realms.values()) {
            // This is a plain put, so when two realms claim one chunk, the realm iterated last
            // wins.
            for (ChunkRef c : r.territory) INDEX.put(c.key(), r.id);
        }
        // Chunks inside a realm's fiefs count as its ground too. Claimed
        // territory and the first fief to reach a chunk keep it where they
        // overlap.
        for (Realm r : st.realms.values()) {
            final String id = r.id;
            // putIfAbsent keeps claimed territory, and the first fief to reach a chunk, ahead of
            // later fiefs.
            Fiefs.forEachChunk(r, (key, d) -> INDEX.putIfAbsent(key, id));
        }
        // The version is recorded only after the rebuild completes.
        builtVersion = st.version;
        builtFor = st;
    }
}
