package com.draroza.core;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.draroza.Draroza;
import com.draroza.camps.CampConfig;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Hardcoded numbers, pulled out where somebody might want to move one without unzipping the jar.
 *
 * <h2>What is tunable</h2>
 * A field is tunable if and only if it is {@code public static}, not {@code final}, and of a
 * scalar type, on one of the classes in {@link #CLASSES}.
 *
 * <h2>What a typo costs</h2>
 * Nothing. A key that names no field is logged and ignored; the shipped value stands.
 *
 * <h2>The catalogue</h2>
 * {@code draroza-tuning.defaults.json} is rewritten on every boot and is never read. It holds the
 * name and shipped value of every tunable field.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class Tuning {
    /**
     * Only static members; never instantiated.
     */
    private Tuning() {}

    /**
     * The classes {@link #load()} will reach into. Being a field on one of these is not enough:
     * the field also has to be {@code public static}, not {@code final}, and a scalar.
     */
    private static final Class<?>[] CLASSES = {
            DrarozaConfig.class,
            CampConfig.class,
    };

    private static final String FILE = "draroza-tuning.json";
    private static final String CATALOGUE = "draroza-tuning.defaults.json";

    /** Every tunable field, exactly as it came out of the jar. */
    private static final Map<String, Object> SHIPPED = new LinkedHashMap<>();
    /**
     * Set on the first load so SHIPPED holds the jar values, not values from an earlier override.
     */
    private static boolean captured;

    /** "Class.field" into "value read -> value set". What actually changed. */
    private static final Map<String, String> APPLIED = new TreeMap<>();

    @SubscribeEvent
    public static void onAboutToStart(final ServerAboutToStartEvent event) {
        // Runs before the server starts, so anything read during world start already sees the
        // overrides.
        load();
    }

    // ---------------------------------------------------------------------------------------------
    // Load
    // ---------------------------------------------------------------------------------------------

    /**
     * Reset to the shipped values, then apply the file over the top. Returns a one-line summary
     * for the chat. Called at startup and by {@code /wsdebug tune reload}; safe to call twice.
     */
    public static synchronized String load() {
        // Must precede restoreShipped. On the first call it records the jar values before any file
        // is applied.
        capture();
        // Reset before applying, so a key removed from the file returns to its shipped value on
        // reload.
        restoreShipped();
        APPLIED.clear();

        final Path dir = FMLPaths.CONFIGDIR.get();
        // The catalogue is written whether the overrides file is missing, broken or fine.
        writeCatalogue(dir.resolve(CATALOGUE));

        final Path file = dir.resolve(FILE);
        if (!Files.exists(file)) {
            seed(file);
            Draroza.LOGGER.info("[Draroza] tuning: wrote an empty {} — see {} for every value you can set", FILE, CATALOGUE);
            return "No overrides (" + FILE + " created empty).";
        }

        final JsonObject json;
        try (final Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            final JsonElement e = JsonParser.parseReader(r);
            // A file that is valid JSON but not an object leaves every field at its shipped value
            // and applies nothing.
            if (!e.isJsonObject()) return "§c" + FILE + " is not a JSON object.";
            json = e.getAsJsonObject();
        } catch (final Throwable t) {
            // Any failure reading the file leaves the shipped values in place.
            Draroza.LOGGER.error("[Draroza] tuning: {} could not be read: {}", FILE, t.toString());
            return "§c" + FILE + " could not be read: " + t;
        }

        int ok = 0, bad = 0;
        for (final Map.Entry<String, JsonElement> e : json.entrySet()) {
            final String key = e.getKey();
            // Keys starting with _, such as _readme, are skipped and not counted as ignored.
            if (key.startsWith("_")) continue;

            final Field f = find(key);
            if (f == null) {
                bad++;
                Draroza.LOGGER.warn("[Draroza] tuning: no such setting '{}' — ignored", key);
                continue;
            }
            // Read before apply, so the log and APPLIED show both sides of the change.
            final String was = String.valueOf(read(f));
            final String why = apply(f, e.getValue());
            if (why != null) {
                bad++;
                Draroza.LOGGER.warn("[Draroza] tuning: '{}' not applied: {}", key, why);
                continue;
            }
            ok++;
            final String now = String.valueOf(read(f));
            // Keyed by qualified name. A short key and a qualified key for one field both apply,
            // and the later one replaces the entry.
            APPLIED.put(qualified(f), was + " -> " + now);
            Draroza.LOGGER.info("[Draroza] tuning: {} {} -> {}", qualified(f), was, now);
        }

        // For example, "3 override(s) applied, 1 ignored."
        final String summary = ok + " override(s) applied" + (bad > 0 ? ", " + bad + " ignored" : "") + ".";
        Draroza.LOGGER.info("[Draroza] tuning: {}", summary);
        return summary;
    }

    /** What is not in its shipped state, as lines. */
    public static List<String> applied() {
        final List<String> out = new ArrayList<>();
        for (final Map.Entry<String, String> e : APPLIED.entrySet()) out.add(e.getKey() + "  " + e.getValue());
        return out;
    }

    /** Every tunable setting and its current value, optionally only those whose name contains {@code filter}. */
    public static List<String> list(final String filter) {
        // The filter is case-insensitive. Null or empty lists everything.
        final String f = filter == null ? "" : filter.toUpperCase(Locale.ROOT);
        final List<String> out = new ArrayList<>();
        for (final Class<?> c : CLASSES) for (final Field fd : tunable(c)) {
            final String q = qualified(fd);
            if (!f.isEmpty() && !q.toUpperCase(Locale.ROOT).contains(f)) continue;
            out.add(q + " = " + read(fd));
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------------
    // Reflection
    // ---------------------------------------------------------------------------------------------

    /** {@code public static}, not {@code final}, scalar; sorted by name. */
    private static List<Field> tunable(final Class<?> c) {
        final List<Field> out = new ArrayList<>();
        // Only public fields are returned, inherited ones included, so the modifiers still have to
        // be checked.
        for (final Field f : c.getFields()) {
            final int m = f.getModifiers();
            if (!Modifier.isStatic(m) || !Modifier.isPublic(m) || Modifier.isFinal(m)) continue;
            if (!scalar(f.getType())) continue;
            out.add(f);
        }
        // Sorted by name so the catalogue and listings come out in a stable order.
        out.sort(Comparator.comparing(Field::getName));
        return out;
    }

    private static boolean scalar(final Class<?> t) {
        // Boxed types such as Integer are not tunable.
        return t == int.class || t == long.class || t == float.class
                || t == double.class || t == boolean.class || t == String.class;
    }

    /**
     * "CampConfig.GATE_NEAR" — or, when the name alone is unambiguous, just "GATE_NEAR". The class
     * name is matched ignoring case.
     */
    private static Field find(final String key) {
        String cls = null, name = key;
        // The last dot splits, and only simple class names match. A key like "a.b.CampConfig.X"
        // therefore finds nothing, and a leading dot keeps the whole key as the field name.
        final int dot = key.lastIndexOf('.');
        if (dot > 0) {
            cls = key.substring(0, dot);
            name = key.substring(dot + 1);
        }
        Field hit = null;
        for (final Class<?> c : CLASSES) {
            if (cls != null && !c.getSimpleName().equalsIgnoreCase(cls)) continue;
            for (final Field f : tunable(c)) {
                if (!f.getName().equals(name)) continue;
                // An unqualified name on two classes returns null and is logged as "no such
                // setting".
                if (hit != null) return null; // two candidates; demand the qualified name
                hit = f;
            }
        }
        return hit;
    }

    /** Returns null on success, otherwise why it did not. */
    private static String apply(final Field f, final JsonElement v) {
        // JSON null, arrays and objects are refused here before any field is touched.
        if (!v.isJsonPrimitive()) return "expected a number, boolean or string";
        final JsonPrimitive p = v.getAsJsonPrimitive();
        try {
            final Class<?> t = f.getType();
            if (t == int.class) f.setInt(null, p.getAsInt());
            else if (t == long.class) f.setLong(null, p.getAsLong());
            else if (t == float.class) f.setFloat(null, p.getAsFloat());
            else if (t == double.class) f.setDouble(null, p.getAsDouble());
            else if (t == boolean.class) {
                final String s = p.getAsString();
                if (!p.isBoolean() && !s.equalsIgnoreCase("true") && !s.equalsIgnoreCase("false")) return "expected a boolean";
                f.setBoolean(null, p.getAsBoolean());
            }
            else f.set(null, p.getAsString());
            // Any exception from conversion or setting becomes the returned reason, and the field
            // keeps its value.
            return null;
        } catch (final Throwable t) {
            // A value of the wrong kind is reported back, not thrown.
            return t.toString();
        }
    }

    private static Object read(final Field f) {
        try {
            return f.get(null);
        } catch (final Throwable t) {
            // A failed read shows as "?" in logs and listings.
            return "?";
        }
    }

    private static String qualified(final Field f) {
        return f.getDeclaringClass().getSimpleName() + "." + f.getName();
    }

    // ---------------------------------------------------------------------------------------------
    // Shipped values and the files
    // ---------------------------------------------------------------------------------------------

    private static void capture() {
        if (captured) return;
        for (final Class<?> c : CLASSES) for (final Field f : tunable(c)) SHIPPED.put(qualified(f), read(f));
        captured = true;
    }

    private static void restoreShipped() {
        for (final Class<?> c : CLASSES) for (final Field f : tunable(c)) {
            final Object v = SHIPPED.get(qualified(f));
            // A field with no recorded value, including a String that shipped as null, is left as
            // it stands.
            if (v == null) continue;
            try {
                f.set(null, v);
            } catch (final Throwable ignored) {
            }
        }
    }

    /**
     * Called only when the file is absent, so an existing overrides file is never overwritten.
     */
    private static void seed(final Path file) {
        final JsonObject o = new JsonObject();
        o.addProperty("_readme", "Put ONLY the settings you want to change in here, e.g. \"CampConfig.GATE_NEAR\": 3. "
                + "Every available setting and its shipped value is listed in " + CATALOGUE + ", which is rewritten on "
                + "every boot and is not read. Reload in game with /wsdebug tune reload. Keys starting with _ are ignored.");
        write(file, o);
    }

    private static void writeCatalogue(final Path file) {
        final JsonObject o = new JsonObject();
        o.addProperty("_readme", "GENERATED — rewritten every boot, not read. This is the catalogue of every tunable "
                + "setting and the value the code ships with. Copy the lines you want into " + FILE + ".");
        for (final Class<?> c : CLASSES) for (final Field f : tunable(c)) {
            final String q = qualified(f);
            final Object v = SHIPPED.getOrDefault(q, read(f));
            // Numbers and booleans keep their JSON type, so a catalogue line can be copied into
            // the overrides file unchanged.
            if (v instanceof Number n) o.addProperty(q, n);
            else if (v instanceof Boolean b) o.addProperty(q, b);
            else o.addProperty(q, String.valueOf(v));
        }
        write(file, o);
    }

    /**
     * Write failures are logged, not thrown, so load carries on.
     */
    private static void write(final Path file, final JsonObject o) {
        try {
            Files.createDirectories(file.getParent());
            try (final Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                new GsonBuilder().setPrettyPrinting().create().toJson(o, w);
            }
        } catch (final IOException e) {
            Draroza.LOGGER.warn("[Draroza] tuning: could not write {}: {}", file.getFileName(), e.toString());
        }
    }
}
