package com.draroza.claims;

import com.draroza.Draroza;
import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;
import com.draroza.realm.ChunkRef;
import com.draroza.realm.Realm;
import com.draroza.realm.Settlement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI;
import xaero.pac.common.server.api.OpenPACServerAPI;
import xaero.pac.common.server.claims.api.IServerClaimsManagerAPI;
import xaero.pac.common.server.claims.player.api.IServerPlayerClaimInfoAPI;
import xaero.pac.common.server.player.config.api.v2.IPlayerConfigAPI;
import xaero.pac.common.server.player.config.api.v2.IPlayerConfigManagerAPI;
import xaero.pac.common.server.player.config.api.v2.IPlayerConfigOptionSpecAPI;

/**
 * Mirrors realm territory and fiefs onto Open Parties and Claims (OPaC) claims,
 * owned by each realm's monarch. Fief chunks are filed under a "fief"
 * sub-config, or under a town's own sub-config when they lie in its radius.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class ClaimMirror {

    /**
     * Static holder only; every member is static and state lasts for the server run.
     */
    private ClaimMirror() {}

    // Checked every 100 ticks; a pass runs when the state version moved or on
    // the periodic heal tick.
    private static int tick = 0;
    private static int lastVersion = -1;
    private static boolean apiWarned = false;

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Runs for every player on each login, so the lock is reapplied even if the player's
        // config was reset.
        lockSelfClaims(player.f_8924_, player.m_20148_());
        // The per-monarch caches store a value only after a write goes through, so a forced pass
        // retries writes that found no loaded config before.
        lastVersion = -1; // force a pass on the next check
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // 100 ticks is about 5s at 20 ticks/s. Only END-phase ticks are counted.
        if (++tick % 100 != 0) return; // ~5s

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        RealmState st = RealmState.get(server);
        // Skip when nothing changed, but still re-check periodically.
        boolean heal = (tick % 600 == 0); // ~30s
        if (!heal && st.version == lastVersion) return;
        // Stored before reconcile runs. If the pass throws, it is not retried until the version
        // moves or the next heal tick.
        lastVersion = st.version;
        reconcile(server, st);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // State lasts for one server run; the next world starts clean.
        lastColor.clear(); lastForceloads.clear(); lastName.clear(); lastSubName.clear();
        bootAbsorbDone = false;
        lastVersion = -1;
    }

    /** Fief absorption of previously claimed chunks runs once per server run,
     *  on the first reconcile pass. */
    private static boolean bootAbsorbDone = false;

    private static void bootAbsorb(RealmState st) {
        if (bootAbsorbDone) return;
        // Set before absorbing, so a throw part-way does not make it run again this server run.
        bootAbsorbDone = true;
        int total = 0;
        for (Realm r : st.realms.values()) total += Fiefs.absorb(r);
        if (total > 0) {
            st.m_77762_();
            Draroza.LOGGER.info("[Draroza] fiefs absorbed {} previously claimed chunk(s)"
                    + " -- that claim capacity is returned to their realms.", total);
        }
    }

    public static void reconcile(MinecraftServer server, RealmState st) {
        OpenPACServerAPI api = api(server);
        if (api == null) return;

        // Comes after the API check, so absorption waits until OPaC is reachable.
        bootAbsorb(st);

        IServerClaimsManagerAPI mgr = api.getServerClaimsManager();
        if (mgr == null) return;

        // Desired mirror state: every realm or fief chunk -> its monarch, plus
        // the sub-config it is filed under. Territory chunks go under the main
        // config; fief chunks under a town's sub-config when inside its radius,
        // otherwise under the "fief" sub-config.
        Map<String, String> desired = new LinkedHashMap<>();
        // Every key put in desired also gets an entry here.
        Map<String, Integer> desiredSub = new HashMap<>();
        for (Realm r : st.realms.values()) {
            // Realms without a monarch claim nothing. Chunks mirrored for them earlier are pruned
            // below.
            if (r.monarchUuid == null) continue;
            String owner = r.monarchUuid.toString();
            // Each apply call caches per monarch, so unchanged values cost no write.
            applyColor(api, r, st);  // a vassal shows its liege's colour
            applyForceloads(api, r);
            applyName(api, r);
            applyProtection(api, r);
            int realmSub = mainSubIndex(api, r.monarchUuid);
            int fiefSub = fiefSubIndex(api, r, st);
            diagnose(api, r, realmSub, fiefSub);

            Map<String, Integer> townSub = new HashMap<>();
            // Also creates a sub-config for every town, even one with no fief chunks.
            for (Settlement t : r.settlements) townSub.put(t.id, subIndexFor(api, r, t, st));

            for (ChunkRef c : r.territory) {
                desired.put(c.key(), owner); desiredSub.put(c.key(), realmSub);
            }
            Fiefs.forEachChunk(r, (key, ignored) -> {
                // Any earlier entry wins, including one from a realm iterated before this one.
                if (desired.containsKey(key)) return; // territory entry wins
                desired.put(key, owner);
                long[] pos = parse(key);
                // A key that does not parse is filed under the fief sub-config.
                Settlement town = pos == null ? null : settlementAt(r, dimOf(key), (int) pos[0], (int) pos[1]);
                Integer subIndex = town == null ? null : townSub.get(town.id);
                // A town with no entry in townSub also falls back to the fief sub-config.
                desiredSub.put(key, subIndex == null ? fiefSub : subIndex);
            });
        }

        // Claim every desired chunk not already held by the right owner under
        // the right sub-config.
        for (Map.Entry<String, String> e : desired.entrySet()) {
            long[] p = parse(e.getKey());
            // Malformed keys are never claimed but are still recorded in mirroredClaims below.
            if (p == null) continue;
            ResourceLocation rl = ResourceLocation.m_135820_(dimOf(e.getKey()));
            if (rl == null) continue;
            UUID owner = uuid(e.getValue());
            if (owner == null) continue;
            int cx = (int) p[0], cz = (int) p[1];
            try {
                // The default 0 is not reached, because desiredSub has an entry for every desired
                // key.
                int sub = desiredSub.getOrDefault(e.getKey(), 0);
                IPlayerChunkClaimAPI cur = mgr.get(rl, cx, cz);
                // Skips the claim call when the owner and sub-config already match.
                if (cur != null && owner.equals(cur.getPlayerId()) && cur.getSubConfigIndex() == sub) {
                    continue; // already ours, already filed correctly
                }
                mgr.claim(rl, owner, sub, cx, cz, false);
            } catch (Throwable ignored) {}
        }

        // Unclaim previously mirrored chunks that are no longer desired.
        int pruned = 0;
        // Iterates over a copy because keys are removed from the map inside the loop.
        for (String key : new ArrayList<>(st.mirroredClaims.keySet())) {
            // Only chunks recorded here are ever unclaimed. Claims this mirror never made are left
            // alone.
            if (desired.containsKey(key)) continue;
            long[] p = parse(key);
            ResourceLocation rl = ResourceLocation.m_135820_(dimOf(key));
            // Unparseable keys are dropped from the record without an unclaim.
            if (p != null && rl != null) {
                try { mgr.unclaim(rl, (int) p[0], (int) p[1]); } catch (Throwable ignored) {}
            }
            st.mirroredClaims.remove(key);
            pruned++;
        }
        boolean changed = pruned > 0;
        for (Map.Entry<String, String> e : desired.entrySet()) {
            // put returns the old owner. A null (new key) or a different owner counts as a change.
            if (!e.getValue().equals(st.mirroredClaims.put(e.getKey(), e.getValue()))) changed = true;
        }
        // Called only when the record changed or something was pruned.
        if (changed) st.m_77762_();
    }

    /** Turns off OPaC's own chunk protection for the monarch's claims. */
    private static void applyProtection(OpenPACServerAPI api, Realm r) {
        // Not cached, so it is rewritten for every realm on every pass.
        setConfig(api, r.monarchUuid, "playerConfig.claims.protectClaimedChunks", "claims.protectClaimedChunks",
                Boolean.FALSE);
    }

    /** The claim colour last written per monarch, so it is only re-sent when it changes. */
    private static final Map<UUID, Integer> lastColor = new HashMap<>();

    private static void applyColor(OpenPACServerAPI api, Realm r, RealmState st) {
        int rgb = displayColor(r, st);
        Integer prev = lastColor.get(r.monarchUuid);
        // prev is unboxed only after the null check.
        if (prev != null && prev == rgb) return; // already the colour it wants to be
        if (setConfig(api, r.monarchUuid, "playerConfig.claims.color", "claims.color", rgb)) {
            lastColor.put(r.monarchUuid, rgb);
        }
    }

    /** A vassal realm is drawn in its liege's colour; otherwise its own. */
    private static int displayColor(Realm r, RealmState st) {
        // Only one level: a liege's own colour is used, never the liege's liege.
        if (r.liege != null && !r.liege.isEmpty()) {
            Realm liege = st.realm(r.liege);
            if (liege != null) return color(liege.color);
        }
        return color(r.color);
    }

    /** The forceload allotment last written per monarch. */
    private static final Map<UUID, Integer> lastForceloads = new HashMap<>();

    /** Sets the monarch's bonus forceloaded chunks from the capital's tier. */
    private static void applyForceloads(OpenPACServerAPI api, Realm r) {
        if (r.monarchUuid == null) return;
        // A realm with no capital is looked up under tier "none".
        int want = DrarozaConfig.forceloads(r.capital == null ? "none" : r.capital.tier);
        Integer had = lastForceloads.get(r.monarchUuid);
        if (had != null && had == want) return;
        if (setConfig(api, r.monarchUuid, "playerConfig.claims.bonusChunkForceloads",
                "claims.bonusChunkForceloads", want)) {
            lastForceloads.put(r.monarchUuid, want);
            Draroza.LOGGER.debug("[Draroza] {} granted {} forceloaded chunk(s) at tier {}.",
                    r.displayName, want, r.capital == null ? "none" : r.capital.tier);
        }
    }

    /** A bonus of -1,000,000 claims leaves players no OPaC claim capacity of
     *  their own; claims come only from this mirror. */
    private static void lockSelfClaims(MinecraftServer server, UUID player) {
        OpenPACServerAPI api = api(server);
        if (api == null) return;
        setConfig(api, player, "playerConfig.claims.bonusChunkClaims", "claims.bonusChunkClaims", -1_000_000);
    }

    private static final Map<UUID, String> lastName = new HashMap<>();

    /** Writes the realm's display name as the monarch's main claims name,
     *  only when it changed and is non-empty after cleaning. */
    private static void applyName(OpenPACServerAPI api, Realm r) {
        if (r.monarchUuid == null) return;
        String want = safeName(r.displayName);
        if (want.isEmpty()) return;
        if (want.equals(lastName.get(r.monarchUuid))) return;
        if (setConfig(api, r.monarchUuid, "playerConfig.claims.name", "claims.name", want)) {
            lastName.put(r.monarchUuid, want);
        }
    }

    /** The settlement whose capital radius square holds the chunk, or null. */
    private static Settlement settlementAt(Realm r, String dim, int cx, int cz) {
        for (Settlement t : r.settlements) {
            if (t == null || t.dimension == null || !t.dimension.equals(dim)) continue;
            int radius = DrarozaConfig.capitalRadius(t.tier);
            // Chebyshev distance, so the area is a square. Radius 2 gives a 5x5 block of 25
            // chunks. When squares overlap, the first settlement in list order wins.
            if (Math.max(Math.abs(t.chunkX - cx), Math.abs(t.chunkZ - cz)) <= radius) return t;
        }
        return null;
    }

    /** A town's sub-config id: its id (or name) stripped to safe characters
     *  and cut to 11, plus a short hash of the original. */
    private static String subId(Settlement t) {
        String base = (t.id != null && !t.id.isEmpty()) ? t.id
                : (t.name != null && !t.name.isEmpty() ? t.name : "town");
        // The hash below uses the uncleaned base. Ids that clean to the same 11 characters still
        // usually differ.
        String clean = base.replaceAll("[^a-zA-Z0-9_-]", "");
        if (clean.isEmpty()) clean = "town";
        if (clean.length() > 11) clean = clean.substring(0, 11);
        // Hex is not padded, giving 1 to 4 digits. An id is at most 16 characters and always
        // contains "_", so it never equals "fief" in lastSubName.
        return clean + "_" + Integer.toHexString(base.hashCode() & 0xffff);
    }

    /** Keeps letters, digits and a few punctuation marks, capped at 100 characters. */
    private static String safeName(String raw) {
        if (raw == null) return "";
        // \p{L} keeps letters of any script, but only the ASCII digits 0-9 are kept.
        String clean = raw.replaceAll("[^\\p{L}0-9 _'\"!?,\\-&%*():]", "");
        return clean.length() > 100 ? clean.substring(0, 100) : clean;
    }

    /** The realm name, followed by the seat name when it is given and differs. */
    private static String seatLabel(Realm r, String seat) {
        String realm = (r.displayName == null) ? "" : r.displayName;
        // Matching is case-insensitive. With realm "Avalon", seat "avalon" gives "Avalon" and seat
        // "Tintagel" gives "Avalon Tintagel".
        if (seat == null || seat.isEmpty() || seat.equalsIgnoreCase(realm)) return safeName(realm);
        return safeName(realm + " " + seat);
    }

    /** Realms already logged by {@link #diagnose}; it logs once per realm. */
    private static final java.util.Set<String> DIAGNOSED = new java.util.HashSet<>();

    private static void diagnose(OpenPACServerAPI api, Realm r, int realmSub, int fiefSub) {
        // Set.add returns false for a realm already logged, so each realm id logs once per run.
        if (!DIAGNOSED.add(r.id)) return;
        String reported = "?";
        try {
            IServerPlayerClaimInfoAPI info = api.getServerClaimsManager().getPlayerInfo(r.monarchUuid);
            if (info != null) reported = "main='" + info.getClaimsName()
                    + "' fief='" + info.getClaimsName(fiefSub) + "'";
        } catch (Throwable t) { reported = "unreadable (" + t + ")"; }
        Draroza.LOGGER.info("[Draroza] claim mirror for {}: mainSubIndex={} fiefSubIndex={} wanted name='{}' -- OPaC reports {}",
            r.displayName, realmSub, fiefSub, r.displayName, reported);
    }

    /** The sub-config index of the player's loaded config, or 0 when unavailable. */
    private static int mainSubIndex(OpenPACServerAPI api, UUID uuid) {
        try {
            IPlayerConfigManagerAPI cfgMgr = api.getPlayerConfigManager();
            if (cfgMgr == null) return 0;
            IPlayerConfigAPI cfg = cfgMgr.getLoadedConfig(uuid);
            return (cfg == null) ? 0 : cfg.getSubIndex();
        } catch (Throwable t) {
            return 0;
        }
    }

    /** The same colour with each channel scaled to 62%. */
    private static int muted(int rgb) {
        // Bits above 24 are dropped.
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >>  8) & 0xFF;
        int b =  rgb        & 0xFF;
        // Truncates toward zero. 0xB33A3A becomes 0x6E2323 (179 to 110, 58 to 35).
        r = (int) (r * 0.62f);
        g = (int) (g * 0.62f);
        b = (int) (b * 0.62f);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * The "fief" sub-config index for a realm's fief chunks outside any town,
     * created if missing and labelled with the capital's seat name in a muted
     * realm colour. Falls back to the main index.
     */
    private static int fiefSubIndex(OpenPACServerAPI api, Realm r, RealmState st) {
        int fallback = mainSubIndex(api, r.monarchUuid);
        try {
            IPlayerConfigManagerAPI cfgMgr = api.getPlayerConfigManager();
            if (cfgMgr == null) return fallback;
            IPlayerConfigAPI cfg = cfgMgr.getLoadedConfig(r.monarchUuid);
            if (cfg == null) return fallback;
            String id = "fief";
            // One shared "fief" sub-config per monarch, reused across passes.
            IPlayerConfigAPI sub = cfg.subConfigExists(id) ? cfg.getSubConfig(id) : cfg.createSubConfig(id);
            if (sub == null) return fallback;
            String want = seatLabel(r, r.capital == null ? null : r.capital.name);
            int rgb = muted(displayColor(r, st));
            String cacheKey = r.monarchUuid + "/" + id;
            String stamp = want + "|" + rgb;
            // The stamp joins name and colour, so a change to either rewrites both.
            if (!stamp.equals(lastSubName.get(cacheKey))) {
                setOn(cfgMgr, sub, "playerConfig.claims.name", "claims.name", want);
                setOn(cfgMgr, sub, "playerConfig.claims.color", "claims.color", rgb);
                lastSubName.put(cacheKey, stamp);
            }
            return sub.getSubIndex();
        } catch (Throwable ignored) {}
        return fallback;
    }

    /** The sub-config index for a town of realm {@code r}, created if missing
     *  and labelled with the town's name. Falls back to the main index. */
    private static int subIndexFor(OpenPACServerAPI api, Realm r, Settlement t, RealmState st) {
        int fallback = mainSubIndex(api, r.monarchUuid);
        if (t == null) return fallback;
        try {
            IPlayerConfigManagerAPI cfgMgr = api.getPlayerConfigManager();
            if (cfgMgr == null) return fallback;
            IPlayerConfigAPI cfg = cfgMgr.getLoadedConfig(r.monarchUuid);
            if (cfg == null) return fallback;
            String id = subId(t);
            // Towns whose ids give the same subId share one sub-config.
            IPlayerConfigAPI sub = cfg.subConfigExists(id) ? cfg.getSubConfig(id) : cfg.createSubConfig(id);
            if (sub == null) return fallback;
            // Named after the town, prefixed by the realm, in a muted realm colour.
            String want = seatLabel(r, t.name);
            int rgb = muted(displayColor(r, st));
            String cacheKey = r.monarchUuid + "/" + id;
            String stamp = want + "|" + rgb;
            if (!stamp.equals(lastSubName.get(cacheKey))) {
                setOn(cfgMgr, sub, "playerConfig.claims.name", "claims.name", want);
                setOn(cfgMgr, sub, "playerConfig.claims.color", "claims.color", rgb);
                lastSubName.put(cacheKey, stamp);
            }
            return sub.getSubIndex();
        } catch (Throwable ignored) {}
        return fallback;
    }

    /** The name and colour stamp last written to each sub-config. */
    private static final Map<String, String> lastSubName = new HashMap<>();

    /** Null when the OPaC API is absent or fails; warns once. */
    private static OpenPACServerAPI api(MinecraftServer server) {
        try {
            return OpenPACServerAPI.get(server);
        } catch (Throwable t) {
            if (!apiWarned) {
                // Warns once per run. Later failures return null silently.
                apiWarned = true;
                Draroza.LOGGER.warn("[Draroza] OPaC map mirror unavailable: {}", t.toString());
            }
            return null;
        }
    }

    /** Sets an option on a player's loaded main config by option id, trying
     *  {@code fallbackId} if {@code id} is unknown. */
    private static boolean setConfig(OpenPACServerAPI api, UUID uuid, String id, String fallbackId, int value) {
        // The cast selects the Object overload. Without it this call would resolve to itself and
        // recurse forever.
        return setConfig(api, uuid, id, fallbackId, (Object) value);
    }
    private static boolean setConfig(OpenPACServerAPI api, UUID uuid, String id, String fallbackId, String value) {
        return setConfig(api, uuid, id, fallbackId, (Object) value);
    }
    private static boolean setConfig(OpenPACServerAPI api, UUID uuid, String id, String fallbackId, Object value) {
        try {
            IPlayerConfigManagerAPI cfgMgr = api.getPlayerConfigManager();
            if (cfgMgr == null) return false;
            IPlayerConfigAPI cfg = cfgMgr.getLoadedConfig(uuid);
            if (cfg == null) return false;
            return setOn(cfgMgr, cfg, id, fallbackId, value);
        } catch (Throwable ignored) {}
        return false;
    }

    /** Refusals already logged, so each kind is warned about once. */
    private static final java.util.Set<String> REFUSED = new java.util.HashSet<>();

    /** Sets an option on a main or sub config via tryToSet. Returns true once
     *  the option was found and the set attempted; a refusal is only logged. */
    private static boolean setOn(IPlayerConfigManagerAPI cfgMgr, IPlayerConfigAPI cfg, String id, String fallbackId, Object value) {
        try {
            IPlayerConfigOptionSpecAPI<?> spec = cfgMgr.getOptionForId(id);
            // The fallback id is tried when the first id is unknown to OPaC.
            if (spec == null) spec = cfgMgr.getOptionForId(fallbackId);
            if (spec == null) return false; // OPaC named no option for this path
            Object result = cfg.tryToSet(spec, value);
            // Any result whose text is not "SUCCESS" counts as a refusal.
            String verdict = String.valueOf(result);
            // Keyed by option and verdict, so each distinct refusal is warned about once.
            if (!"SUCCESS".equals(verdict) && REFUSED.add(id + "=" + verdict)) {
                Draroza.LOGGER.warn("[Draroza] OPaC refused {} on {}: {} -- that claim will inherit"
                        + " the value from the main config.", id,
                        (cfg.getSubIndex() < 0) ? "the main config" : "sub-config " + cfg.getSubId(), verdict);
            }
            // True even on a refusal, so callers cache a value OPaC did not accept.
            return true;
        } catch (Throwable ignored) {}
        return false;
    }

    private static String dimOf(String key) {
        int i = key.indexOf(';');
        // A key without ';' is treated as all dimension.
        return i < 0 ? key : key.substring(0, i);
    }

    /** Parse a "dim;cx;cz" territory key into {cx, cz}. */
    private static long[] parse(String key) {
        try {
            String[] p = key.split(";");
            // Needs at least three parts and ignores any extras. "minecraft:overworld;12;-4" gives
            // {12, -4}.
            return new long[]{ Long.parseLong(p[1]), Long.parseLong(p[2]) };
        } catch (Exception e) {
            return null;
        }
    }

    private static UUID uuid(String s) {
        // A malformed owner string gives null, and that chunk is skipped.
        try { return UUID.fromString(s); } catch (Exception e) { return null; }
    }

    private static int color(String hex) {
        try {
            String h = hex.startsWith("#") ? hex.substring(1) : hex;
            // "#3A7BD5" gives 0x3A7BD5. Eight-digit values above 7FFFFFFF fail to parse and fall
            // back.
            return Integer.parseInt(h, 16) & 0xffffff;
        } catch (Exception e) {
            // Also used for a null colour string, since the thrown exception is caught.
            return 0xB33A3A;
        }
    }
}
