/*
 * Implements the realm subcommands for sharing a crown inside one realm (diarchy) and for merging
 * two realms into one (union), each as an offer that the other party accepts or declines. Pending
 * offers live only in three static maps: one keyed by realm id for diarchy, one keyed
 * "proposerId:receiverId" for union, and a shared timestamp map whose keys are prefixed "d:" or
 * "u:". An offer command validates and then fills both its offer map and the timestamp. Accept
 * re-checks conditions and the age of the offer before changing the realm state loaded from the
 * server. Decline only clears the entries and tells the other side.
 */
package com.draroza.realm;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.draroza.core.News;
import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;
import com.draroza.sound.Cues;
import com.draroza.war.War;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Diarchy and Union — sharing a crown within a realm, and folding two realms into one.
 */
public final class DiarchyCommands {
    private DiarchyCommands() {}

    /** realmId -> offered co-monarch uuid */
    private static final Map<String, UUID> DIARCHY_OFFERS = new HashMap<>();
    /** offerKey "proposerId:receiverId" -> proposed name */
    private static final Map<String, String> UNITE_OFFERS = new HashMap<>();
    /** offer time, keyed "d:<realmId>" / "u:<key>". */
    private static final Map<String, Long> OFFERED_AT = new HashMap<>();

    /**
     * An offer with no recorded time counts as lapsed. Otherwise it lapses only when its age is
     * strictly greater than the configured TTL, so an offer exactly TTL milliseconds old is still
     * open.
     */
    private static boolean lapsed(String key) {
        Long at = OFFERED_AT.get(key);
        return at == null || System.currentTimeMillis() - at > DrarozaConfig.CROWN_OFFER_TTL_MS;
    }

    /**
     * Adds the diarchy branch to the given realm literal: "diarchy offer <member>", "diarchy
     * accept" and "diarchy decline". Accept and decline take no argument because a realm holds at
     * most one pending diarchy offer.
     */
    public static void contribute(LiteralArgumentBuilder<CommandSourceStack> realm) {
        realm.then(Commands.m_82127_("diarchy")
                .then(Commands.m_82127_("offer")
                        .then(Commands.m_82129_("member", StringArgumentType.word())
                                .executes(DiarchyCommands::diarchyOffer)))
                .then(Commands.m_82127_("accept").executes(DiarchyCommands::diarchyAccept))
                .then(Commands.m_82127_("decline").executes(DiarchyCommands::diarchyDecline)));

        // Adds the union branch. newName is a greedy string, so it may contain spaces and must
        // stay the last argument of "unite offer". Accept and decline name the proposing realm
        // because several realms may have offers pending to the same receiver.
        realm.then(Commands.m_82127_("unite")
                .then(Commands.m_82127_("offer")
                        .then(Commands.m_82129_("realm", StringArgumentType.word())
                                .then(Commands.m_82129_("newName", StringArgumentType.greedyString())
                                        .executes(DiarchyCommands::uniteOffer))))
                .then(Commands.m_82127_("accept")
                        .then(Commands.m_82129_("realm", StringArgumentType.word())
                                .executes(DiarchyCommands::uniteAccept)))
                .then(Commands.m_82127_("decline")
                        .then(Commands.m_82129_("realm", StringArgumentType.word())
                                .executes(DiarchyCommands::uniteDecline))));
    }

    /** The member offered the co-crown may turn it aside. */
    private static int diarchyDecline(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm r = st.realmOf(p.m_20148_());
        if (r == null) return fail(src, "You are not in a realm.");
        UUID offered = DIARCHY_OFFERS.get(r.id);
        // Only the member whose uuid was stored for this realm may decline. Any other member gets
        // the same failure as if nothing had been offered.
        if (offered == null || !offered.equals(p.m_20148_())) {
            return fail(src, "No co-crown has been offered to you.");
        }
        // Both the offer and its timestamp are cleared, so a later accept finds nothing.
        DIARCHY_OFFERS.remove(r.id);
        OFFERED_AT.remove("d:" + r.id);
        ok(src, "§7You decline the co-crown of " + r.displayName + ".");
        // The monarch is told only when the realm has a monarch uuid and the player lookup returns
        // someone.
        ServerPlayer monarch = r.monarchUuid == null ? null
                : src.m_81377_().m_6846_().m_11259_(r.monarchUuid);
        if (monarch != null) {
            monarch.m_213846_(Component.m_237113_("§7" + p.m_36316_().getName() + " declines the co-crown."));
        }
        return 1;
    }

    /** The monarch of the realm offered a union may turn it down. */
    private static int uniteDecline(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm mine = st.realmOf(p.m_20148_());
        if (mine == null) return fail(src, "You are not in a realm.");
        // Only the receiving realm's monarch, as judged by Realms.isMonarch, may refuse a union.
        if (!Realms.isMonarch(mine, p.m_20148_())) return fail(src, "Only the monarch may answer a union.");
        Realm proposer = Realms.byName(st, StringArgumentType.getString(ctx, "realm"));
        if (proposer == null) return fail(src, "No such realm.");
        // The key is built proposer-first, the same order uniteOffer stores it in, so only an
        // offer made from that realm to this one matches.
        String key = proposer.id + ":" + mine.id;
        // The return value of remove serves as both the existence check and the removal.
        if (UNITE_OFFERS.remove(key) == null) return fail(src, "They have made you no offer of union.");
        OFFERED_AT.remove("u:" + key);
        ok(src, "§7You decline union with " + proposer.displayName + ".");
        ServerPlayer theirs = proposer.monarchUuid == null ? null
                : src.m_81377_().m_6846_().m_11259_(proposer.monarchUuid);
        if (theirs != null) {
            theirs.m_213846_(Component.m_237113_("§7" + mine.displayName
                    + " declines your offer of union."));
        }
        return 1;
    }

    // ── Diarchy ────────────────────────────────────────────────────────

    private static int diarchyOffer(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm r = st.realmOf(p.m_20148_());
        if (r == null) return fail(src, "You are not in a realm.");
        // The check compares directly against monarchUuid rather than calling Realms.isMonarch, so
        // only the player in the monarchUuid seat can make this offer.
        if (!p.m_20148_().equals(r.monarchUuid)) return fail(src, "Only the monarch may crown a co-monarch.");
        if (r.isRegency()) {
            return fail(src, "A regent cannot share a crown he only holds in trust.");
        }
        // A realm that already has a co-monarch cannot extend a second offer.
        if (r.coMonarchUuid != null) return fail(src, "Your realm already has a co-monarch.");

        String name = StringArgumentType.getString(ctx, "member");
        Member m = null;
        // Names are matched case-insensitively and the loop does not stop early, so if several
        // members match, the last one iterated is chosen.
        for (Member candidate : r.members.values()) {
            if (candidate.name.equalsIgnoreCase(name)) {
                m = candidate;
            }
        }
        if (m == null) return fail(src, "No member of your realm by that name.");
        if (m.uuid.equals(r.monarchUuid)) return fail(src, "You are already the monarch.");

        // The map is keyed by realm, so a new offer replaces any earlier pending offer to another
        // member and restarts its clock.
        DIARCHY_OFFERS.put(r.id, m.uuid);
        OFFERED_AT.put("d:" + r.id, System.currentTimeMillis());
        ok(src, "§6You offer the co-crown to §e" + m.name + "§6 — they must §f/realm diarchy accept§6.");
        // The target is messaged only if the lookup finds them; otherwise they learn of the offer
        // only by being told.
        ServerPlayer target = src.m_81377_().m_6846_().m_11259_(m.uuid);
        if (target != null) {
            target.m_213846_(Component.m_237113_("§6♛ §e" + r.monarchName
                    + "§6 offers you the co-crown of §e" + r.displayName
                    + "§6. Type §f/realm diarchy accept§6 to rule beside them."));
        }
        return 1;
    }

    private static int diarchyAccept(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm r = st.realmOf(p.m_20148_());
        if (r == null) return fail(src, "You are not in a realm.");
        UUID offered = DIARCHY_OFFERS.get(r.id);
        // The caller must be exactly the member named in the pending offer for their own realm.
        if (offered == null || !offered.equals(p.m_20148_())) {
            return fail(src, "No co-crown has been offered to you.");
        }
        // Regency is checked before age, so a realm in regency cancels the offer even when the
        // offer is still within its TTL.
        if (r.isRegency()) {
            // The realm has passed into a regency since the offer: the offer lapses.
            DIARCHY_OFFERS.remove(r.id);
            OFFERED_AT.remove("d:" + r.id);
            return fail(src, "The realm is under a regency: that offer of the co-crown has lapsed.");
        }
        // An expired offer is removed here, so retrying gives "no co-crown has been offered"
        // rather than "lapsed".
        if (lapsed("d:" + r.id)) {
            DIARCHY_OFFERS.remove(r.id);
            OFFERED_AT.remove("d:" + r.id);
            return fail(src, "That offer of the co-crown has lapsed.");
        }

        // The co-monarch is seated and appended to the crown history before Realms.crownTaken
        // runs. The co-monarch name is set afterwards, from the accepting player's profile.
        r.coMonarchUuid = p.m_20148_();
        r.crownHistory.add(p.m_20148_());
        Realms.crownTaken(st, r, p.m_20148_());
        r.coMonarchName = p.m_36316_().getName();
        DIARCHY_OFFERS.remove(r.id);
        st.m_77762_();
        // The crowning is announced to every online player, not only members of the realm.
        broadcast(src, "§6♛ §e" + r.coMonarchName + "§6 is crowned co-monarch of §e" + r.displayName + "§6 — they rule as one.");
        News.history("♛  A Diarchy Is Crowned", "**" + r.coMonarchName + "** now rules **" + r.displayName
                + "** beside **" + r.monarchName + "**.", 0xF1C40F);
        Cues.toRealms(Cues.Cue.SEAT_RAISED, r);
        return 1;
    }

    // ── Union ──────────────────────────────────────────────────────────

    private static boolean atWar(RealmState st, Realm r) {
        // A war counts unless its state is exactly "ended". Comparing the constant first means a
        // null state still counts as ongoing.
        for (War w : st.wars.values()) {
            if (!"ended".equals(w.state) && (r.id.equals(w.attackerId) || r.id.equals(w.defenderId))) {
                return true;
            }
        }
        return false;
    }

    private static int uniteOffer(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm mine = st.realmOf(p.m_20148_());
        if (mine == null) return fail(src, "You are not in a realm.");
        // Proposing uses Realms.isMonarch, unlike diarchyOffer's direct comparison against
        // monarchUuid.
        if (!Realms.isMonarch(mine, p.m_20148_())) return fail(src, "Only a monarch may propose union.");
        if (mine.isRegency()) {
            return fail(src, "A regent cannot share a crown he only holds in trust.");
        }
        Realm other = Realms.byName(st, StringArgumentType.getString(ctx, "realm"));
        if (other == null) return fail(src, "No such realm.");
        // Each name resolves through Realms.byName, so naming your own realm is caught by
        // comparing ids.
        if (other.id.equals(mine.id)) return fail(src, "You cannot unite with yourself.");
        // Only two sovereign realms may unite.
        if (!mine.isSovereign() || !other.isSovereign()) {
            // Sovereignty is checked here and checked again on accept, because fealty can change
            // while the offer is pending.
            return fail(src, "A vassal realm cannot unite — dissolve the fealty first.");
        }
        // A union seats exactly two crowns: neither side may already be a diarchy.
        if (mine.coMonarchUuid != null || other.coMonarchUuid != null) {
            return fail(src, "A union cannot seat a third crown — one of you already shares the throne.");
        }
        // The name is trimmed before validation, so leading or trailing spaces neither fail
        // Realms.nameProblem nor end up stored. A non-null result from nameProblem is the message
        // shown to the player.
        String newName = StringArgumentType.getString(ctx, "newName").trim();
        String bad = Realms.nameProblem(newName);
        if (bad != null) return fail(src, bad);

        // A repeated offer to the same realm overwrites the proposed name and refreshes the
        // timestamp. Offers to different realms coexist under different keys.
        UNITE_OFFERS.put(mine.id + ":" + other.id, newName);
        OFFERED_AT.put("u:" + mine.id + ":" + other.id, System.currentTimeMillis());
        ok(src, "§6You propose union with §e" + other.displayName + "§6 under the name §f" + newName + "§6.");
        // The receiving monarch is messaged with the proposer's id, which they must type to
        // accept.
        ServerPlayer theirMonarch = src.m_81377_().m_6846_().m_11259_(other.monarchUuid);
        if (theirMonarch != null) {
            theirMonarch.m_213846_(Component.m_237113_("§6⚭ §e" + mine.displayName
                    + "§6 proposes union as §f" + newName + "§6. Accept with §f/realm unite accept " + mine.id + "§6."));
        }
        return 1;
    }

    private static int uniteAccept(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm mine = st.realmOf(p.m_20148_());
        if (mine == null) return fail(src, "You are not in a realm.");
        // Accepting is limited to the receiving realm's monarch. The regent case is rejected
        // separately so the message can name the deposed monarch.
        if (!Realms.isMonarch(mine, p.m_20148_())) return fail(src, "Only a monarch may accept a union.");
        if (mine.isRegency()) {
            // A regent cannot surrender the realm he holds in trust into a union.
            return fail(src, "You hold this seat as regent for §e" + mine.deposedMonarchName
                    + "§c. A regent cannot give the realm away.");
        }
        Realm proposer = Realms.byName(st, StringArgumentType.getString(ctx, "realm"));
        if (proposer == null) return fail(src, "No such realm.");
        // A proposer that has entered regency blocks acceptance, but its stored offer is left in
        // place.
        if (proposer.isRegency()) {
            // The proposer passed into a regency between the offer and the answer.
            return fail(src, "§e" + proposer.displayName + "§c is under a regency: its offer of union has lapsed.");
        }
        // War is tested only at acceptance. Either realm being an attacker or defender in any
        // unended war blocks the union.
        if (atWar(st, mine) || atWar(st, proposer)) {
            return fail(src, "§cA realm at war cannot unite — §f/realm surrender§c first.");
        }

        // The key is proposer-first, matching the order the offer was stored in.
        String key = proposer.id + ":" + mine.id;
        String newName = UNITE_OFFERS.get(key);
        if (newName == null) return fail(src, "They have made you no offer of union.");
        // A stale offer is removed together with its timestamp before failing.
        if (lapsed("u:" + key)) {
            UNITE_OFFERS.remove(key);
            OFFERED_AT.remove("u:" + key);
            return fail(src, "That offer of union has lapsed.");
        }
        // Sovereignty is re-checked because either realm may have become a vassal since the offer.
        if (!mine.isSovereign() || !proposer.isSovereign()) {
            return fail(src, "A vassal realm cannot unite — dissolve the fealty first.");
        }
        // The union may keep either realm's own name; any other name must be free.
        boolean yourOwnName = Realms.slug(newName).equals(mine.id)
                || Realms.slug(newName).equals(proposer.id)
                || newName.equalsIgnoreCase(mine.displayName)
                || newName.equalsIgnoreCase(proposer.displayName);
        // For example, if newName equals the accepting realm's display name ignoring case, the
        // union is allowed even though Realms.nameTaken would report that name as in use.
        if (!yourOwnName && Realms.nameTaken(st, newName)) {
            return fail(src, "Another realm already bears that name — choose another for the union.");
        }

        // The co-monarch check is repeated because a diarchy may have been crowned since the
        // offer.
        if (proposer.coMonarchUuid != null || mine.coMonarchUuid != null) {
            return fail(src, "A union cannot seat a third crown — one of you already shares the throne. §7Settle the diarchy first.");
        }

        // The offer entry is consumed before any state changes.
        UNITE_OFFERS.remove(key);
        // Taken before the merge so both realms can still be named in the history entry.
        String oldName = mine.displayName, proposerName = proposer.displayName;
        // The proposer survives under the new name; the accepting monarch becomes its co-monarch.
        proposer.displayName = newName;
        // The accepting monarch becomes the proposer's co-monarch. If the accepting realm had no
        // monarch uuid, this seat is null and nothing is added to the crown history.
        proposer.coMonarchUuid = mine.monarchUuid;
        if (mine.monarchUuid != null) {
            proposer.crownHistory.add(mine.monarchUuid);
        }
        proposer.coMonarchName = mine.monarchName;
        // Each member is copied into the proposer and remapped in playerRealm, so realmOf resolves
        // them to the surviving realm.
        for (Member m : mine.members.values()) {
            proposer.members.put(m.uuid, m);
            st.playerRealm.put(m.uuid, proposer.id);
        }
        proposer.territory.addAll(mine.territory);
        // The absorbed realm's capital lives on as a settlement of the union.
        Settlement seat = new Settlement();
        // The absorbed capital becomes an ordinary settlement with id "union_" plus the old realm
        // id. It is marked validated and keeps its position, tier, block count and ledger.
        seat.id = "union_" + mine.id;
        // An unnamed capital takes the absorbed realm's old display name.
        seat.name = mine.capital.name.isEmpty() ? oldName : mine.capital.name;
        seat.dimension = mine.capital.dimension;
        seat.blockX = mine.capital.blockX;
        seat.blockZ = mine.capital.blockZ;
        seat.blockY = mine.capital.blockY;
        seat.chunkX = mine.capital.chunkX;
        seat.chunkZ = mine.capital.chunkZ;
        seat.tier = mine.capital.tier;
        seat.validated = true;
        seat.blocksPlaced = mine.capital.blocksPlaced;
        seat.ledger.addAll(mine.capital.ledger);
        proposer.settlements.add(seat);
        // The absorbed realm's own settlements are appended after its former capital.
        proposer.settlements.addAll(mine.settlements);
        proposer.allies.addAll(mine.allies);
        proposer.trusted.addAll(mine.trusted);
        // Merging the sets can leave the union listing itself or the vanished realm as ally or
        // trusted. For example, if the two realms were allies, proposer.allies would contain
        // proposer.id, and that entry is removed here.
        proposer.allies.removeIf(id -> proposer.id.equals(id) || mine.id.equals(id));
        proposer.trusted.removeIf(id -> proposer.id.equals(id) || mine.id.equals(id));
        // Vassals of the absorbed realm pass to the union.
        List<Realm> carried = new ArrayList<>();
        // The absorbed id is removed from every realm's vassal list. Its former vassals are
        // collected first and reassigned in a second loop.
        for (Realm r : st.realms.values()) {
            r.vassals.remove(mine.id);
            if (mine.id.equals(r.liege)) {
                carried.add(r);
            }
        }
        // Each former vassal now owes fealty to the proposer. The contains checks keep it from
        // appearing twice in the vassal list or trust list, and its trust in the vanished realm is
        // replaced by trust in the union.
        for (Realm r : carried) {
            r.liege = proposer.id;
            if (!proposer.vassals.contains(r.id)) {
                proposer.vassals.add(r.id);
            }
            r.trusted.remove(mine.id);
            if (!r.trusted.contains(proposer.id)) {
                r.trusted.add(proposer.id);
            }
        }
        // The absorbed monarch's uuid is read before the realm is stamped and removed, for the
        // crownTaken call below.
        UUID absorbed = mine.monarchUuid;
        // Realms.stampAttainderPublic receives the absorbed realm while it is still in st.realms.
        Realms.stampAttainderPublic(st, mine);
        // The realm map is keyed by the lower-cased id, so removal lower-cases it too. The id is
        // then recorded in retiredIds.
        st.realms.remove(mine.id.toLowerCase(Locale.ROOT));
        st.retiredIds.add(mine.id);
        // The absorbed realm's flags go with it.
        Flags.get(src.m_81377_()).clear(src.m_81377_(), mine.id);
        // News.told is passed the absorbed realm's id once that realm has been removed.
        News.told(mine.id);
        // Realms.crownTaken credits the absorbed monarch with the proposer's crown, as the diarchy
        // path does with its co-monarch.
        Realms.crownTaken(st, proposer, absorbed);
        st.m_77762_();
        // The union is announced to every online player, using the name the proposer now bears.
        broadcast(src, "§6⚭ §e" + proposer.displayName + "§6 is born of the union of two realms — ruled together by §e"
                + proposer.monarchName + "§6 and §e" + proposer.coMonarchName + "§6.");
        // The history entry uses the names captured before the rename, so both former realms
        // appear.
        News.history("⚭  Two Realms United", "**" + oldName + "** and **" + proposerName
                + "** are now one realm: **" + newName + "**.", 0xF1C40F);
        Cues.toRealms(Cues.Cue.REALM_RISES, proposer);
        return 1;
    }

    // ── helpers ────────────────────────────────────────────────────────

    private static ServerPlayer player(CommandSourceStack src) {
        // Any exception from resolving the source as a player yields null, so a non-player source
        // gets "Players only."
        try { return src.m_81375_(); } catch (Exception e) { return null; }
    }

    private static void ok(CommandSourceStack src, String msg) {
        src.m_288197_(() -> Component.m_237113_(msg), false);
    }

    private static int fail(CommandSourceStack src, String msg) {
        // Returns 0 so a handler can return the call directly as its command result. Successful
        // paths return 1.
        src.m_81352_(Component.m_237113_(msg));
        return 0;
    }

    private static void broadcast(CommandSourceStack src, String msg) {
        // The message goes to each player in the server's player list.
        for (ServerPlayer sp : src.m_81377_().m_6846_().m_11314_()) {
            sp.m_213846_(Component.m_237113_(msg));
        }
    }
}
