package com.draroza.realm;

import com.draroza.claims.RealmClaims;
import com.draroza.core.RealmState;
import com.draroza.war.Wars;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/**
 * Operations on the whole of the state: founding, seceding, disbanding, and looking realms up.
 */
public final class Realms {

    private Realms() {}

    // ----- Powers --------------------------------------------------------------------------------

    public static final String P_CLAIM = "claim";
    public static final String P_TOWNS = "towns";
    public static final String P_INVITE = "invite";
    public static final String P_KICK = "kick";
    public static final String P_DECLARE_WAR = "declare_war";
    public static final String P_DIPLOMACY = "diplomacy";
    public static final String P_APPOINT_GOVERNOR = "appoint_governor";
    public static final String P_MANAGE_SHOPS = "manage_shops";
    public static final String P_MANAGE_ROLES = "manage_roles";
    public static final String P_PROCLAIM = "proclaim";

    /**
     * Set.of rejects duplicate elements, so listing one power constant twice would fail when the
     * class loads.
     */
    public static final Set<String> POWERS = Set.of(P_CLAIM, P_TOWNS, P_INVITE, P_KICK,
            P_DECLARE_WAR, P_DIPLOMACY, P_APPOINT_GOVERNOR, P_MANAGE_SHOPS, P_MANAGE_ROLES, P_PROCLAIM);

    public static final java.util.Map<String, String> POWER_LABELS;
    static {
        // A LinkedHashMap keeps the labels in the order written here, and the unmodifiable wrapper
        // keeps callers from adding or removing entries.
        var m = new java.util.LinkedHashMap<String, String>();
        m.put(P_CLAIM, "claim and cede land for the realm");
        m.put(P_TOWNS, "found, raise, rename and give up towns, and garrison any fief");
        m.put(P_INVITE, "summon new members to court");
        m.put(P_KICK, "banish members");
        m.put(P_DECLARE_WAR, "declare war, call allies and vassals to arms, and lead sieges");
        m.put(P_DIPLOMACY, "ally, swear and demand fealty, charter land, answer offers");
        m.put(P_APPOINT_GOVERNOR, "appoint and dismiss town stewards");
        m.put(P_MANAGE_SHOPS, "list goods on the realm's stalls");
        m.put(P_MANAGE_ROLES, "create roles, grant them powers, and appoint members to them");
        m.put(P_PROCLAIM, "issue royal decrees to the whole world");
        POWER_LABELS = java.util.Collections.unmodifiableMap(m);
    }

    public static final int MAX_ROLES = 24;

    /** Longest name allowed, in characters. */
    public static final int MAX_NAME = 32;

    /** Name of the role every member holds. */
    public static final String COMMONS = "commons";
    /**
     * A newly made commons role is given only the claim power.
     */
    public static final Set<String> COMMONS_POWERS = Set.of(P_CLAIM);

    /**
     * Validates a name users choose — realms, roles, seats. Returns {@code null} if acceptable,
     * otherwise the problem.
     */
    public static String nameProblem(String name) {
        if (name == null || name.isBlank())
            return "A name cannot be empty.";
        // Length is measured after trimming, so "  a  " fails as a single character even though it
        // is not blank.
        String n = name.trim();
        if (n.length() < 2)
            return "A name needs at least two characters.";
        if (n.length() > MAX_NAME)
            return "Names are at most " + MAX_NAME + " characters.";
        // The section sign starts Minecraft chat formatting codes, so a name holding one would
        // restyle the text around it wherever it is shown.
        if (n.indexOf('§') >= 0)
            return "Names cannot carry formatting codes.";
        return null;
    }

    /**
     * Resolve a role a player typed: the exact name first, then case-insensitively. Null when no
     * role answers the name.
     */
    public static String findRole(Realm r, String name) {
        if (name == null)
            return null;
        // The exact name wins first. Otherwise the first case-insensitive match in the roles map's
        // iteration order is returned, which matters when two roles differ only in case.
        if (r.roles.containsKey(name))
            return name;
        for (var k : r.roles.keySet())
            if (k.equalsIgnoreCase(name))
                return k;
        return null;
    }

    // ----- Founding ------------------------------------------------------------------------------

    public static String slug(String name) {
        // Runs of anything but a-z and 0-9 collapse to one underscore, and edge underscores are
        // stripped: "Iron  Crown!" becomes "iron_crown". A name with no ASCII letters or digits,
        // such as "!!!", becomes "realm".
        String s = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
        return s.isEmpty() ? "realm" : s;
    }

    /** Resolve a realm by name (or id), case-insensitive. */
    public static Realm byName(RealmState state, String query) {
        if (query == null || query.isEmpty())
            return null;
        // The slug is tried as an id first, so "Iron Crown" finds "iron_crown" directly. That id
        // match takes precedence over another realm whose display name equals the query.
        Realm byId = state.realm(slug(query));
        if (byId != null)
            return byId;
        for (Realm r : state.realms.values())
            if (r.displayName.equalsIgnoreCase(query) || r.id.equalsIgnoreCase(query))
                return r;
        return null;
    }

    /** Whether this name is already spoken for by any realm. */
    public static boolean nameTaken(RealmState state, String name) {
        // Two realms cannot share a slug or a display name that differs only in case.
        String id = slug(name);
        if (state.realms.containsKey(id))
            return true;
        for (Realm r : state.realms.values())
            if (r.displayName.equalsIgnoreCase(name))
                return true;
        return false;
    }

    /**
     * The colour is picked by the current realm count modulo eight, so colours repeat after eight
     * realms and can repeat sooner after disbands.
     */
    private static final String[] PALETTE = {
            "#b33a3a", "#3a7ab3", "#3ab37a", "#b3973a", "#7a3ab3", "#b3603a", "#3ab3b3", "#b33a7a" };

    /** Found a realm with {@code player} as monarch, seated at their position. */
    public static Realm found(RealmState state, ServerPlayer player, String realmName, String capitalName,
            String colorHex) {
        // A player already in a realm, or a taken name, makes founding return null with nothing
        // changed.
        if (state.realmOf(player.m_20148_()) != null)
            return null;
        if (nameTaken(state, realmName))
            return null;
        // Because uniqueId skips retired ids, a realm named like a fallen one gets a suffixed id.
        String id = uniqueId(state, slug(realmName));
        Realm r = new Realm(id);
        r.displayName = realmName;
        r.color = (colorHex != null && !colorHex.isEmpty()) ? colorHex : PALETTE[state.realms.size() % PALETTE.length];
        r.monarchUuid = player.m_20148_();
        r.monarchName = player.m_36316_().getName();
        r.crownHistory.add(player.m_20148_());
        r.foundedAtTick = player.m_9236_().m_46467_();
        r.foundedAtMs = System.currentTimeMillis();
        // The founding hour, 0 to 23, in the server's default time zone.
        r.vigilHour = java.time.Instant.ofEpochMilli(r.foundedAtMs)
                .atZone(java.time.ZoneId.systemDefault()).getHour();
        Member m = new Member(player.m_20148_(), r.monarchName);
        r.members.put(player.m_20148_(), m);
        // Every realm begins knowing what a commoner is, so "no role" never means "nothing allowed".
        ensureCommons(r);
        // Founding fails if the chunk underfoot already belongs to someone.
        BlockPos p = player.m_20183_();
        String dimId = player.m_9236_().m_46472_().m_135782_().toString();
        // Only the discarded Realm object has been touched before this check, so a refused
        // founding writes nothing to state. The shift by 4 turns a block coordinate into a chunk
        // coordinate and floors negatives: 37 gives 2, and -1 gives -1.
        if (RealmClaims.owner(state, dimId, p.m_123341_() >> 4, p.m_123343_() >> 4) != null)
            return null;
        // An empty or missing capital name falls back to the realm's name.
        r.capital.name = (capitalName != null && !capitalName.isEmpty()) ? capitalName : realmName;
        r.capital.dimension = player.m_9236_().m_46472_().m_135782_().toString();
        r.capital.blockX = p.m_123341_();
        r.capital.blockZ = p.m_123343_();
        r.capital.blockY = p.m_123342_();
        r.capital.chunkX = p.m_123341_() >> 4;
        r.capital.chunkZ = p.m_123343_() >> 4;
        r.capital.placedAt = r.foundedAtTick;
        r.capital.everClaimed = true; // a realm's capital counts as having been needed
        r.capital.validated = true; // the founder stands on it, so it is real
        r.capital.tier = "hamlet";
        state.realms.put(id, r);
        state.playerRealm.put(player.m_20148_(), id);
        state.lastFoundedMs.put(player.m_20148_(), System.currentTimeMillis());
        com.draroza.realm.Chronicle.write(state, com.draroza.realm.Chronicle.RISE, id,
                r.displayName + " was founded by " + r.monarchName + ", seated at " + r.capital.name + ".");
        // This runs after the realm is registered and its founding time is set, so the
        // earlier-founding comparison and the liege lookups see this realm.
        inheritAttainder(state, r, player.m_20148_());
        state.m_77762_();
        return r;
    }

    /**
     * Ids are never reused, including those of disbanded realms. If "iron_crown" is held or
     * retired, the next tries are "iron_crown_2", then "iron_crown_3", and so on.
     */
    private static String uniqueId(RealmState state, String base) {
        if (!state.realms.containsKey(base) && !state.retiredIds.contains(base))
            return base;
        for (int i = 2;; i++) {
            String c = base + "_" + i;
            if (!state.realms.containsKey(c) && !state.retiredIds.contains(c))
                return c;
        }
    }

    // ----- Secession (breaking away without surrendering) ----------------------------------------

    public static Realm secede(RealmState state, Realm from, ServerPlayer steward, String name,
            List<Settlement> towns) {
        // An empty town list returns null here, which also guards towns.get(0) below.
        if (towns.isEmpty() || nameTaken(state, name))
            return null;
        String id = uniqueId(state, slug(name));
        var r = new Realm(id);
        r.displayName = name;
        r.color = PALETTE[state.realms.size() % PALETTE.length];
        r.monarchUuid = steward.m_20148_();
        r.monarchName = steward.m_36316_().getName();
        r.crownHistory.add(steward.m_20148_());
        r.foundedAtTick = steward.m_9236_().m_46467_();
        r.foundedAtMs = System.currentTimeMillis();
        r.vigilHour = java.time.Instant.ofEpochMilli(r.foundedAtMs)
                .atZone(java.time.ZoneId.systemDefault()).getHour();
        r.secededFrom = from.id;
        // The seat is the bulkiest of the carried towns.
        Settlement seat = towns.get(0);
        // The comparison is strict, so on equal block counts the earliest town in the list stays
        // the seat.
        for (Settlement t : towns) {
            if (t.blocksPlaced > seat.blocksPlaced)
                seat = t;
        }
        r.capital.name = seat.name;
        r.capital.dimension = seat.dimension;
        r.capital.blockX = seat.blockX;
        r.capital.blockY = seat.blockY;
        r.capital.blockZ = seat.blockZ;
        r.capital.chunkX = seat.chunkX;
        r.capital.chunkZ = seat.chunkZ;
        r.capital.tier = seat.tier;
        r.capital.validated = true;
        r.capital.everClaimed = true;
        r.capital.placedAt = r.foundedAtTick;
        r.capital.blocksPlaced = seat.blocksPlaced;
        // Copying the seat's ledger keeps blocks it already counted from being counted again under
        // the capital.
        r.capital.ledger.addAll(seat.ledger);
        // Every carried town leaves the old realm; all but the seat (now the capital) join the new one.
        for (Settlement t : towns) {
            from.settlements.removeIf(x -> x == t); // remove by identity, not coordinates
            // The old realm gives up every chunk the town's fief covers.
            from.territory.removeIf(c -> com.draroza.claims.Fiefs.covers(
                    t.dimension, t.chunkX, t.chunkZ, t.tier, c.dimension, c.x, c.z));
            t.governorUuid = null;
            t.governorName = ""; // the old realm's steward stands down rather than carrying over
            // The seat is not added as a settlement because its data now lives in the capital.
            if (t != seat) {
                r.settlements.add(t);
            }
        }
        // The steward moves across to the new realm.
        removeMember(state, from, steward.m_20148_());
        // Only the steward moves; every other member stays with the old realm.
        r.members.put(steward.m_20148_(), new com.draroza.realm.Member(steward.m_20148_(), r.monarchName));
        ensureCommons(r);
        state.realms.put(id, r);
        state.playerRealm.put(steward.m_20148_(), id);
        // The breakaway becomes a sworn vassal of its parent.
        Wars.setVassal(from, r, true);
        // The steward brings any attainder they carry to the new realm.
        inheritAttainder(state, r, steward.m_20148_());
        state.m_77762_();
        return r;
    }

    // ----- Disband -------------------------------------------------------------------------------

    public static void disband(RealmState state, Realm r) {
        // Fall and attainder before anything is erased — the chronicle names the realm, the stamp
        // reads its wrongs.
        com.draroza.sound.Cues.toRealms(com.draroza.sound.Cues.Cue.REALM_FALLS, r);
        // The monarch's founding timestamp is refreshed on a fall, not only on founding.
        if (r.monarchUuid != null)
            state.lastFoundedMs.put(r.monarchUuid, System.currentTimeMillis());
        com.draroza.realm.Chronicle.write(state, com.draroza.realm.Chronicle.FALL, r.id, r.displayName + " passes into history.");
        // No silent fall: one line to the whole server.
        var server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server != null)
            server.m_6846_().m_240416_(net.minecraft.network.chat.Component.m_237113_(
                    "§4☠ §e" + r.displayName + "§4 has fallen and passes into history."), false);
        // Stamping happens while the realm is still in state and its members, monarchs and crown
        // history are intact.
        stampAttainder(state, r);
        if (server != null)
            Flags.get(server).clear(server, r.id);
        for (UUID u : r.members.keySet())
            state.playerRealm.remove(u);
        // Other realms forget the fallen one, both as vassal and as liege.
        for (Realm other : state.realms.values()) {
            other.vassals.remove(r.id);
            if (r.id.equals(other.liege))
                other.liege = "";
        }
        // Ids come from slug and are already lowercase, so this removes the key that found and
        // secede stored.
        state.realms.remove(r.id.toLowerCase(Locale.ROOT));
        // A retired id is never handed out again by uniqueId.
        state.retiredIds.add(r.id);
        state.m_77762_();
    }

    /**
     * Stamp the attainder of a realm on its monarchs and everyone who has worn its crown.
     */
    public static void stampAttainderPublic(RealmState state, Realm r) {
        stampAttainder(state, r);
    }

    private static void stampAttainder(RealmState state, Realm r) {
        long now = System.currentTimeMillis();
        Attainder a = Attainder.of(r, state.truces, now);
        // An attainder that already holds nothing is not stamped on anyone.
        if (a.isEmpty(now))
            return;
        // An unexpired existing attainder is replaced only by a strictly heavier one, and on equal
        // weight the old one stays.
        java.util.function.BiFunction<Attainder, Attainder, Attainder> keep = (old, neu) ->
                (old == null || old.expired(now)) ? neu
                        : (old.weight(now) >= neu.weight(now) ? old : neu);
        if (r.monarchUuid != null)
            state.attainders.merge(r.monarchUuid, a, keep);
        if (r.coMonarchUuid != null)
            state.attainders.merge(r.coMonarchUuid, a, keep);
        // The monarch is usually in crownHistory as well. Merging the same attainder again keeps
        // it, since equal weight keeps the old one.
        for (UUID u : r.crownHistory)
            state.attainders.merge(u, a, keep);
    }

    /** The crown changes hands: the new wearer brings any attainder they carry. */
    public static void crownTaken(RealmState state, Realm r, UUID wearer) {
        if (r == null || wearer == null)
            return;
        inheritAttainder(state, r, wearer);
    }

    /** A newly founded realm (or one whose crown just changed hands) inherits the attainder
        its founder carries. The attainder is used up by one founding. */
    private static void inheritAttainder(RealmState state, Realm r, UUID founder) {
        // The attainder is removed even when it turns out to be expired, so any founding uses it
        // up.
        Attainder a = state.attainders.remove(founder);
        if (a == null)
            return;
        long now = System.currentTimeMillis();
        if (a.expired(now))
            return;
        r.forswornUntilMs = Math.max(r.forswornUntilMs, a.forswornUntilMs);
        // The oaths and the rebellion come with the name.
        r.oathsKept = Math.max(r.oathsKept, a.oathsKept);
        r.oathsBroken = Math.max(r.oathsBroken, a.oathsBroken);
        r.rebellionCrushed |= a.rebellionCrushed;
        // A humbling carries over only if it ends later than the realm's own and is still running.
        if (a.humbledUntilMs > r.humbledUntilMs && a.humbledUntilMs > now) {
            r.humbledUntilMs = a.humbledUntilMs;
            r.humbledBy = a.humbledBy;
        }
        // The realm dates from the older of the two foundings.
        if (a.foundedAtMs > 0) {
            if (r.vigilHour < 0)
                r.vigilHour = r.vigilStart();
            // A realm with no founding time takes the attainder's time; otherwise the earlier of
            // the two is kept.
            r.foundedAtMs = r.foundedAtMs <= 0 ? a.foundedAtMs : Math.min(r.foundedAtMs, a.foundedAtMs);
        }
        // Back under the old liege, if both are free to take up the bond again.
        Realm liege = (a.liegeId != null && !a.liegeId.isEmpty())
                ? state.realm(a.liegeId) : null;
        // The bond is restored only when this realm is sovereign with no vassals of its own and
        // the old liege is itself sovereign.
        if (liege != null && liege != r && r.isSovereign() && r.vassals.isEmpty()
                && liege.isSovereign()) {
            com.draroza.war.Wars.detachFromOldLiege(state, r, liege);
            r.liege = liege.id;
            r.forcedVassal = a.forcedVassal;
            if (!liege.vassals.contains(r.id))
                liege.vassals.add(r.id);
            if (!r.trusted.contains(liege.id))
                r.trusted.add(liege.id);
        }
        // Truces still running with realms that still stand carry over to the new name.
        for (var e : a.truces.entrySet()) {
            if (e.getValue() == null || e.getValue() <= now || state.realm(e.getKey()) == null)
                continue;
            // The truce key joins the two ids in sorted order, so "alba" and "brun" give
            // "alba|brun" whichever side is this realm.
            String k = r.id.compareTo(e.getKey()) <= 0 ? r.id + "|" + e.getKey() : e.getKey() + "|" + r.id;
            // When a truce already exists, the later expiry is kept.
            state.truces.merge(k, e.getValue(), Math::max);
        }
        com.draroza.Draroza.LOGGER.info(
                "[Draroza] {} founded {} under the attainder of {} — {}",
                r.monarchName, r.displayName, a.oldRealmName, a.describe(now));
    }

    // ----- Membership ----------------------------------------------------------------------------

    public static void addMember(RealmState state, Realm r, UUID uuid, String name) {
        r.members.put(uuid, new com.draroza.realm.Member(uuid, name));
        // an acceptance redeems every outstanding summons and clears the asker off every list
        for (Realm other : state.realms.values()) {
            // Invites and petitions are keyed by the player's UUID as a string.
            other.invites.remove(uuid.toString());
            other.petitions.remove(uuid.toString());
        }
        state.playerRealm.put(uuid, r.id);
        state.m_77762_();
        com.draroza.sound.Cues.toRealms(com.draroza.sound.Cues.Cue.SWORN, r);
    }

    public static void removeMember(RealmState state, Realm r, UUID uuid) {
        r.members.remove(uuid);
        // Governorships are cleared only in this realm's settlements.
        for (Settlement s : r.settlements) {
            if (uuid.equals(s.governorUuid)) {
                s.governorUuid = null;
                s.governorName = "";
            }
        }
        state.playerRealm.remove(uuid);
        state.m_77762_();
    }

    // ----- Permissions ---------------------------------------------------------------------------

    /** A monarch of either seat bears every power — equally, always. */
    public static boolean isMonarch(Realm r, UUID uuid) {
        return uuid != null && (uuid.equals(r.monarchUuid) || uuid.equals(r.coMonarchUuid));
    }

    public static boolean can(Realm r, UUID uuid, String perm) {
        if (isMonarch(r, uuid))
            return true;
        var m = r.members.get(uuid);
        if (m == null)
            return false;
        // Role names with no matching role are skipped rather than failing the check.
        for (String roleName : m.roles) {
            var role = r.roles.get(roleName);
            if (role != null && role.perms.contains(perm))
                return true;
        }
        // every member holds the everyone-role
        for (var role : r.roles.values())
            if (role.everyone && role.perms.contains(perm))
                return true;
        return false;
    }

    /** Makes sure the realm has an everyone-role, adding "commons" if it has none.
        Returns whether a role was added here. */
    public static boolean ensureCommons(Realm r) {
        if (r == null)
            return false;
        // Any role flagged everyone counts, whatever its name, so no second one is added.
        for (var role : r.roles.values())
            if (role.everyone)
                return false; // already a commons hall
        var commons = new com.draroza.realm.Role(COMMONS);
        commons.everyone = true; // the keystone: every member always holds it, newest hand included
        commons.perms.addAll(COMMONS_POWERS);
        // A role already named "commons" but not flagged everyone is replaced by this one.
        r.roles.put(COMMONS, commons);
        return true;
    }

    /** Holds a governorship of one of the realm's own towns. */
    public static boolean isGovernor(Realm r, UUID uuid) {
        // A player who has left the realm no longer counts, even if a town still names them
        // governor.
        if (uuid == null || !r.members.containsKey(uuid))
            return false;
        for (Settlement s : r.settlements)
            if (uuid.equals(s.governorUuid))
                return true;
        return false;
    }

    /** Like {@link #can} but only roles granted to the member count, not the everyone-role. */
    public static boolean canGranted(Realm r, UUID uuid, String perm) {
        if (isMonarch(r, uuid))
            return true;
        var m = r.members.get(uuid);
        if (m == null)
            return false;
        for (String roleName : m.roles) {
            var role = r.roles.get(roleName);
            // Everyone-roles are excluded, so the claim power that commons grants does not make a
            // member an officer.
            if (role != null && !role.everyone && role.perms.contains(perm))
                return true;
        }
        return false;
    }

    /** Holds a granted claim power or a governorship. */
    public static boolean isOfficer(Realm r, UUID uuid) {
        // Monarchs always pass, because canGranted returns true for them.
        return canGranted(r, uuid, P_CLAIM) || isGovernor(r, uuid);
    }
}
