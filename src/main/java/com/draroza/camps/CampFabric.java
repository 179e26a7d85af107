package com.draroza.camps;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * A camp's built fabric as a cached set of packed block positions, rebuilt only
 * when the camp's prop count changes or the cache is dropped with {@link #forget}.
 */
public final class CampFabric {
    private CampFabric() {}

    /**
     * The built fabric as a set of packed block positions, with the prop count it was
     * derived from. The count is the staleness check: an unchanged count is read as
     * an unchanged set. Anything that swaps fabric without changing the count has to
     * go through {@link #forget}.
     */
    private static final class Snapshot {
        final int props;
        final Set<Long> at;

        Snapshot(int props, Set<Long> at) {
            this.props = props;
            this.at = at;
        }
    }

    /**
     * Keyed by camp id with no locking; an entry lasts until forget drops it.
     */
    private static final Map<String, Snapshot> FABRIC = new HashMap<>();

    /** Only camps whose anchor lies within this many blocks on x and z are tested. */
    private static final int REACH = 64;

    /**
     * The set of packed positions of this camp's props, kept current against
     * {@link Camp#props} and returned from the cache while the prop count holds.
     * Derived, never persisted.
     */
    public static Set<Long> of(Camp c) {
        Snapshot s = FABRIC.get(c.id);
        // On a count match the cached set itself is returned, so callers must not change it.
        if (s != null && s.props == c.props.size()) return s.at;
        // Sized at twice the count, at least 16, so filling it does not rehash.
        Set<Long> built = new HashSet<>(Math.max(16, c.props.size() * 2));
        // Only each prop's first element, the packed position, is kept.
        for (long[] p : c.props) built.add(p[0]);
        FABRIC.put(c.id, new Snapshot(c.props.size(), built));
        return built;
    }

    /**
     * The built camp in the dimension, within reach, accepted by the predicate (if
     * any), whose fabric holds the position; or null.
     */
    public static Camp ownerOf(CampState cs, String dimension, Predicate<Camp> ok,
                               long packedPos, int x, int z) {
        for (Camp c : cs.camps.values()) {
            if (!c.built || !c.dimension.equals(dimension)) continue;
            // This cheap distance test runs before any fabric is built or read.
            if (Math.abs(x - c.x) > REACH || Math.abs(z - c.z) > REACH) continue;
            if (ok != null && !ok.test(c)) continue;
            // The first matching camp wins, in the camps map's iteration order.
            if (of(c).contains(packedPos)) return c;
        }
        return null;
    }

    /** Drop a camp's cached fabric; it is rebuilt on the next read. */
    public static void forget(String campId) {
        FABRIC.remove(campId);
    }
}
