package com.draroza.realm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.draroza.Draroza;
import com.draroza.core.RealmState;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Realm titles by culture and grammatical form. The cultures are read from
 * {@code /draroza/titles.json}; if that cannot be read, only English titles
 * are available.
 *
 * <ul>
 *   <li>A ruler carries a {@code culture|form} style in {@link RealmState#titleStyles}.</li>
 *   <li>Governance titles (Steward…Hegemon) are derived from the realm's tier.</li>
 *   <li>A culture without a feminine word for a slot falls back to its masculine word.</li>
 * </ul>
 */
public final class Titles {

    private Titles() {}

    /**
     * These constants index SLOTS and every Culture's words array. Their order must match SLOTS,
     * or every title lookup shifts by one.
     */
    public static final int STEWARD = 0, LORD = 1, COUNT = 2, DUKE = 3,
            GRAND_DUKE = 4, KING = 5, EMPEROR = 6, HEGEMON = 7;

    private static final String[] SLOTS = {
            "steward", "lord", "count", "duke",
            "grand_duke", "king", "emperor", "hegemon"
    };

    /** Key of the fallback culture. */
    public static final String DEFAULT = "english";

    /** One culture's title set: [masculine, feminine] per slot. */
    public record Culture(String key, String label, String region, String[][] words) {
        /** The word at a slot; the feminine form falls back to the masculine
         *  one when the culture has none. */
        public String word(int slot, boolean feminine) {
            String[] pair = words[slot];
            // A slot outside 0..7 throws. A one-element pair, or a feminine word the loader stored
            // as empty, reads as the masculine word.
            return feminine && pair.length > 1 && !pair[1].isEmpty() ? pair[1] : pair[0];
        }
    }

    /**
     * Insertion order follows titles.json. That order fixes what cultures() returns and which
     * culture cultureOf treats as the first loaded one.
     */
    private static final Map<String, Culture> CULTURES = new LinkedHashMap<>();
    private static final Map<String, String> ALIASES = new LinkedHashMap<>();

    static {
        load();
    }

    private static void load() {
        // A missing resource throws inside the try, so it takes the same English-only path as a
        // parse error.
        try (InputStream in = Titles.class.getResourceAsStream("/draroza/titles.json")) {
            if (in == null) {
                throw new IllegalStateException("draroza/titles.json missing from the jar");
            }
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // Each culture needs all eight slot arrays plus key, label and region. One missing
            // field in any culture discards every culture read so far.
            for (JsonElement e : root.getAsJsonArray("cultures")) {
                JsonObject c = e.getAsJsonObject();
                JsonObject t = c.getAsJsonObject("titles");
                String[][] words = new String[SLOTS.length][];
                for (int i = 0; i < SLOTS.length; i++) {
                    JsonArray pair = t.getAsJsonArray(SLOTS[i]);
                    words[i] = new String[] {
                            pair.get(0).getAsString(),
                            pair.size() > 1 ? pair.get(1).getAsString() : "" };
                }
                String key = c.get("key").getAsString();
                // A repeated key replaces the earlier culture but keeps the earlier position.
                CULTURES.put(key, new Culture(key, c.get("label").getAsString(),
                        c.get("region").getAsString(), words));
            }
            if (root.has("aliases")) {
                for (Map.Entry<String, JsonElement> alias
                        : root.getAsJsonObject("aliases").entrySet()) {
                    ALIASES.put(alias.getKey(), alias.getValue().getAsString());
                }
            }
        } catch (Exception ex) {
            Draroza.LOGGER.error(
                    "[Draroza] titles.json could not be read ({}); English titles only.", ex.toString());
            CULTURES.clear();
            CULTURES.put(DEFAULT, new Culture(DEFAULT, "English", "Europe", new String[][] {
                    { "Baron", "Baroness" }, { "Lord", "Lady" }, { "Earl", "Countess" },
                    { "Duke", "Duchess" }, { "Grand Duke", "Grand Duchess" },
                    { "King", "Queen" }, { "Emperor", "Empress" }, { "High King", "High Queen" } }));
        }
    }

    public static List<Culture> cultures() {
        return Collections.unmodifiableList(new ArrayList<>(CULTURES.values()));
    }

    /** A culture by key, following any alias; null if unknown. */
    public static Culture culture(String key) {
        if (key == null) return null;
        // Only the query is lowercased; stored keys and alias targets are used as written. An
        // alias is followed once and is not chained.
        String k = key.toLowerCase(Locale.ROOT);
        Culture c = CULTURES.get(k);
        return c != null ? c : CULTURES.get(ALIASES.getOrDefault(k, ""));
    }

    /** "masculine"/"feminine" from any common spelling, else null. */
    public static String form(String word) {
        if (word == null) return null;
        return switch (word.toLowerCase(Locale.ROOT)) {
            case "masculine", "male", "m", "masc" -> "masculine";
            case "feminine", "female", "f", "fem" -> "feminine";
            default -> null;
        };
    }

    // ---------- styles ----------

    /** A ruler's culture, never null: unstyled or unknown styles fall back to
     *  English, or to the first loaded culture. */
    public static Culture cultureOf(RealmState st, UUID u) {
        String s = u == null ? null : st.titleStyles.get(u);
        // Styles read "culture|form". Only the text before the first pipe names the culture, and a
        // style with no pipe is taken whole as the culture.
        Culture c = s == null ? null : culture(s.split("\\|", 2)[0]);
        return c != null ? c : CULTURES.getOrDefault(DEFAULT, CULTURES.values().iterator().next());
    }

    public static boolean feminine(RealmState st, UUID u) {
        String s = u == null ? null : st.titleStyles.get(u);
        // Only the exact suffix setStyle writes counts. Any other form, or none, reads as
        // masculine.
        return s != null && s.endsWith("|feminine");
    }

    public static void setStyle(RealmState st, UUID u, Culture c, boolean feminine) {
        // Writes the exact format that cultureOf and feminine parse, with the form always spelled
        // out in full.
        st.titleStyles.put(u, c.key() + (feminine ? "|feminine" : "|masculine"));
        st.setDirtySoft();
    }

    /** The title word at a slot for this ruler. */
    public static String word(RealmState st, UUID u, int slot) {
        return cultureOf(st, u).word(slot, feminine(st, u));
    }

    /** The title slot a realm tier grants its monarch. */
    public static int slot(RealmTier t) {
        return switch (t) {
            // No tier grants STEWARD; that word is reached only through the governor branch of
            // of(). The switch has no default, so a new RealmTier constant will not compile until
            // it is mapped here.
            case FLEDGLING, LORDSHIP -> LORD;
            case COUNTY -> COUNT;
            case DUCHY -> DUKE;
            case GRAND_DUCHY -> GRAND_DUKE;
            case KINGDOM -> KING;
            case EMPIRE -> EMPEROR;
            case HEGEMONY -> HEGEMON;
        };
    }

    /** The monarch's title for the realm's current tier. */
    public static String ruler(RealmState st, Realm r, UUID u) {
        return word(st, u, slot(RealmTier.of(r)));
    }

    /** The role word for one player in one polity ("" = no standing). */
    public static String of(RealmState st, Realm r, UUID u) {
        if (r == null || u == null) return "";
        // Monarch is checked first, so a player who is both monarch and governor gets the ruler's
        // title.
        if (Realms.isMonarch(r, u)) return ruler(st, r, u);
        if (Realms.isGovernor(r, u)) return word(st, u, STEWARD);
        return "";
    }
}
