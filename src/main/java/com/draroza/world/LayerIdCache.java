package com.draroza.world;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches the values of {@code public static int} fields looked up by class and
 * field name through reflection.
 */
public final class LayerIdCache {

    /** class name → field name → cached value (empty when it could not be read). */
    private static final ConcurrentHashMap<String, ConcurrentHashMap<String, Optional<Integer>>> CACHE =
            new ConcurrentHashMap<>();

    private LayerIdCache() {}

    /** The value of a {@code public static int} field, or {@code null} when the class or field cannot be read. */
    public static Integer get(String className, String field) {
        ConcurrentHashMap<String, Optional<Integer>> fields = CACHE.get(className);
        // The plain get skips computeIfAbsent on the common path where the class is already
        // present.
        if (fields == null) fields = CACHE.computeIfAbsent(className, c -> new ConcurrentHashMap<>());
        // Optional, because ConcurrentHashMap forbids null values and a
        // failed lookup is cached too.
        Optional<Integer> v = fields.get(field);
        if (v == null) {
            // A failed read is cached as empty, so that class and field are never looked up again.
            v = Optional.ofNullable(read(className, field));
            // If two threads race, the first stored value stays in the map; each caller returns
            // the value it read.
            fields.putIfAbsent(field, v);
        }
        return v.orElse(null);
    }

    private static Integer read(String className, String field) {
        try {
            return Class.forName(className).getField(field).getInt(null);
        } catch (LinkageError | ReflectiveOperationException e) {
            return null;
        }
    }
}
