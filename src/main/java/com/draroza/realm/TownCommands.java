/*
 * Wires the town, capital, relocate, removetown, conceal and hide branches onto /realm and runs
 * each one against the shared RealmState. The handlers found a hamlet or colony, raise a town or
 * the capital one step along LADDER, rename, give up, list, and move the crown between seats. The
 * handlers that change state run in the same order: resolve the player, load the state and their
 * realm, check the towns power or monarchy, and validate the arguments. Then come the war,
 * cooldown, distance, build-up and neighbour gates, and only after every gate passes are items and
 * coin taken and the settlements or capital changed. Errors go out through fail, which returns 0,
 * while successes return 1.
 */
package com.draroza.realm;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.draroza.claims.Fiefs;
import com.draroza.claims.RealmClaims;
import com.draroza.core.Chat;
import com.draroza.core.ItemCosts;
import com.draroza.core.News;
import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;
import com.draroza.map.WorldBorderGuard;
import com.draroza.sound.Cues;
import com.draroza.trade.Coins;
import com.draroza.war.Wars;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Founding towns, raising them up the tier ladder, renaming and giving them
 * up, and moving the capital.
 */
public final class TownCommands {
    /**
     * Holds only static command code and is never instantiated.
     */
    private TownCommands() {
    }

    /**
     * Tier order for every seat. nextTier returns the entry after the current one, so "none" leads
     * to "hamlet" and "city" leads nowhere. Any tier not listed here, such as "colony", also has
     * no next step.
     */
    private static final String[] LADDER = {"none", "hamlet", "manor", "village", "keep", "castle", "town", "city"};

    /**
     * Grafts the {@code town}, {@code capital} and related nodes onto
     * {@code /realm}.
     */
    public static void contribute(LiteralArgumentBuilder<CommandSourceStack> realm) {
        // The town group: founding, raising, listing, renaming and giving up towns.
        realm
                .then(Commands.m_82127_("town")
                        .then(Commands.m_82127_("found")
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .executes(TownCommands::found)))
                        .then(Commands.m_82127_("raise")
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .executes(TownCommands::upgrade)))
                        .then(Commands.m_82127_("upgrade")
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .executes(TownCommands::upgrade)))
                        .then(Commands.m_82127_("list").executes(TownCommands::list))
                        .then(Commands.m_82127_("rename")
                                .then(Commands.m_82129_("town", StringArgumentType.word())
                                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                                .executes(TownCommands::rename))))
                        .then(Commands.m_82127_("dissolve")
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .executes(c -> dissolve(c, false))
                                        .then(Commands.m_82127_("confirm")
                                                .executes(c -> dissolve(c, true))))));

        // Moving the capital is its own act.
        realm.then(Commands.m_82127_("relocate")
                .then(Commands.m_82129_("town", StringArgumentType.word())
                        .executes(TownCommands::moveCrown)));

        // Aliases for giving up a town and for moving or raising the capital.
        realm.then(Commands.m_82127_("removetown")
                .then(Commands.m_82129_("name", StringArgumentType.word())
                        .executes(c -> dissolve(c, false))
                        .then(Commands.m_82127_("confirm").executes(c -> dissolve(c, true)))));
        // The capital branch: move runs the same handler as /realm relocate, while raise and
        // upgrade take no argument because a realm has only one capital.
        realm.then(Commands.m_82127_("capital")
                .then(Commands.m_82127_("move")
                        .then(Commands.m_82129_("town", StringArgumentType.word())
                                .executes(TownCommands::moveCrown)))
                .then(Commands.m_82127_("raise").executes(TownCommands::upgradeCapital))
                .then(Commands.m_82127_("upgrade").executes(TownCommands::upgradeCapital)));

        // Concealment is gone: every realm's land is drawn on the map. The
        // branches only answer with why, rather than "unknown command".
        realm.then(Commands.m_82127_("conceal").executes(TownCommands::noHiding)
                .then(Commands.m_82127_("on").executes(TownCommands::noHiding))
                .then(Commands.m_82127_("off").executes(TownCommands::noHiding)));
        // Mirrors the conceal branch word for word, so either spelling gets the same answer.
        realm.then(Commands.m_82127_("hide").executes(TownCommands::noHiding)
                .then(Commands.m_82127_("on").executes(TownCommands::noHiding))
                .then(Commands.m_82127_("off").executes(TownCommands::noHiding)));
    }

    /**
     * Always goes through fail, so every conceal or hide form reports as a failed command with
     * result 0.
     */
    private static int noHiding(CommandContext<CommandSourceStack> ctx) {
        return fail(ctx.getSource(),
                "Realms can no longer hide from the map: every realm's land is shown. "
                        + "§7(§f/map hide§7 still hides your own marker.)");
    }

    /**
     * Renames either the capital, matched by name, or a town, matched by id or name, in both cases
     * ignoring case. The new name must pass Realms.nameProblem and must not clash with any other
     * seat in the realm.
     */
    private static int rename(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");

        RealmState st = RealmState.get(src.m_81377_());
        // The realm is found through the player's UUID, so a player outside any realm stops here.
        Realm r = st.realmOf(p.m_20148_());
        if (r == null) return fail(src, "You are not in a realm.");
        if (!Realms.can(r, p.m_20148_(), Realms.P_TOWNS)) return fail(src, "You lack the §ftowns§c power.");

        String old = StringArgumentType.getString(ctx, "town");
        String name = StringArgumentType.getString(ctx, "name");
        String bad = Realms.nameProblem(name);
        if (bad != null) return fail(src, bad);

        // The capital renames in place; it is one seat, not a separate kind of thing.
        boolean capital = r.capital != null && r.capital.name.equalsIgnoreCase(old);
        // When old names the capital, the towns are not searched at all, so a town that shares the
        // capital's name can then be reached only through its id.
        Settlement town = null;
        if (!capital) {
            // There is no break, so if several towns match, the last one in list order is picked.
            for (Settlement s : r.settlements) {
                if (s.id.equalsIgnoreCase(old) || s.name.equalsIgnoreCase(old)) {
                    town = s;
                }
            }
        }
        if (!capital && town == null) {
            return fail(src, "Your realm has no town or capital named §e" + old + "§c.");
        }
        // The capital clash is checked only when a town is being renamed. Renaming the capital to
        // its own name, even in different case, passes this check.
        if (r.capital != null && r.capital.name.equalsIgnoreCase(name) && !capital) {
            return fail(src, "Your capital already bears that name.");
        }
        // The town being renamed is skipped, so a change of case such as "oakford" to "Oakford" is
        // allowed. When the capital is renamed, town is null and every town is checked against the
        // new name.
        for (Settlement s : r.settlements) {
            if (s == town) continue;
            if (s.name.equalsIgnoreCase(name)) {
                return fail(src, "Your realm already has a town named §e" + name + "§c.");
            }
        }

        // The old name is read before the assignment so the reply can show both names.
        String was = capital ? r.capital.name : town.name;
        if (capital) r.capital.name = name;
        else town.name = name;
        st.m_77762_();
        ok(src, "§a" + was + " is now §e" + name + "§a.");
        return 1;
    }

    // ------------------------------------------------------------ Progression

    /**
     * What a holding at {@code tier} needs before it may rise to the next tier,
     * as a short readout — {@code "14/25 blocks, 3/5 members toward a manor"} —
     * or blank when there is nowhere left to rise.
     */
    public static String progress(Realm r, String tier, int blocksPlaced) {
        // Example: a hamlet with 14 blocks in a realm of 3 members, with manor requirements of
        // {25, 5}, gives "14/25 blocks, 3/5 members toward a manor". A city, an unknown tier, or a
        // tier with no configured requirements gives "".
        String next = nextTier(tier);
        if (next == null) {
            return "";
        }
        int[] req = DrarozaConfig.ESTABLISH_REQUIREMENTS.get(next);
        if (req == null) {
            return "";
        }
        // req[0] is the block count and req[1] the member count. An empty member list counts as
        // one member, the same as in establishGate.
        return blocksPlaced + "/" + req[0] + " blocks, "
                + Math.max(1, r.members.size()) + "/" + req[1] + " members toward a " + next;
    }

    /**
     * Describes the chunks other realms hold within Chebyshev {@code radius}
     * of a point (listing at most five), or {@code null} when the ground is clear.
     */
    private static String foreignInside(RealmState st, Realm r, String dim, int cx, int cz, int radius) {
        // Walks every chunk of every other realm and counts all hits in n, but keeps text for only
        // the first five. The tail then reports the rest, so 8 hits read as five coordinates "and
        // 3 more".
        List<String> hits = new ArrayList<>();
        int n = 0;
        for (Realm other : st.realms.values()) {
            // The realm's own land is skipped by comparing ids, so it never blocks its own seat
            // from widening.
            if (other.id.equals(r.id)) {
                continue;
            }
            for (ChunkRef c : other.territory) {
                // Chebyshev distance makes the area a square. With radius 3 around chunk (0,0),
                // every chunk from -3 to 3 on both axes counts, which is 49 chunks.
                if (dim.equals(c.dimension)
                        && Math.max(Math.abs(c.x - cx), Math.abs(c.z - cz)) <= radius) {
                    n++;
                    if (hits.size() < 5) {
                        // Shows each chunk's centre block. Chunk (3,-2) reads as "56, -24".
                        hits.add("§f" + (c.x * 16 + 8) + ", " + (c.z * 16 + 8)
                                + " §7(" + other.displayName + ")");
                    }
                }
            }
        }
        if (n == 0) {
            return null;
        }
        return "Its widened fief would take in ground "
                + (n == 1 ? "another realm holds" : "other realms hold") + ": "
                + String.join("§7; ", hits)
                + (n > hits.size() ? " §7and " + (n - hits.size()) + " more" : "") + "§c.";
    }

    /**
     * Carries the crown to an established town. The crowned town's seat becomes
     * the capital, and the old seat, if it had a tier, stands on as a town.
     */
    private static int moveCrown(CommandContext<CommandSourceStack> ctx) {
        // Only the monarch may move the crown, and not while the realm is at war or within the
        // cooldown. The target must be an established town of the realm.
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm r = st.realmOf(p.m_20148_());
        if (r == null) return fail(src, "You are not in a realm.");
        if (!Realms.isMonarch(r, p.m_20148_())) {
            return fail(src, "Only the monarch may move the crown.");
        }
        if (Wars.isRealmInAnyWar(st, r.id)) {
            return fail(src, "Not while your realm is at war — the seat that is besieged is the seat that is taken.");
        }
        long now = System.currentTimeMillis();
        // Example: with a 48-hour cooldown and a last move 10 hours ago, wait is 38 hours and the
        // reply says 38. Integer division rounds down, and the max of 1 keeps a last half hour
        // from reading as 0.
        long wait = (r.lastCapitalMoveMs + DrarozaConfig.CAPITAL_MOVE_COOLDOWN_MS) - now;
        // lastCapitalMoveMs of 0 means the crown has never moved, so the cooldown is skipped.
        if (r.lastCapitalMoveMs > 0 && wait > 0) {
            return fail(src, "The crown moved recently. It may move again in §e"
                    + Math.max(1L, wait / 3_600_000L) + "§c hour(s).");
        }

        String name = StringArgumentType.getString(ctx, "town");
        Settlement town = null;
        // As in rename, the town may be named by id or name, and the last match wins.
        for (Settlement s : r.settlements) {
            if (s.id.equalsIgnoreCase(name) || s.name.equalsIgnoreCase(name)) {
                town = s;
            }
        }
        if (town == null) return fail(src, "Your realm has no town named §e" + name + "§c.");
        // A colony still taking root is not validated, so the crown cannot go there.
        if (!town.validated) {
            return fail(src, "§e" + town.name + "§c is not established yet.");
        }

        // The old seat is not erased: it stands on as a town with its tier intact.
        Capital cap = r.capital;
        // The old capital turns into a town only if it was established with a real tier. Otherwise
        // it is simply overwritten below.
        boolean hadSeat = cap != null && cap.validated && cap.tier != null && !cap.tier.equals("none");
        // When the capital has no name, the realm's display name stands in. It is used both for
        // the new town and for the chronicle line.
        String oldName = cap != null && !cap.name.isEmpty() ? cap.name : r.displayName;
        if (hadSeat) {
            Settlement old = new Settlement();
            // Suffix the id until no town in the realm already uses it.
            String base = "seat_" + Realms.slug(oldName) + "_" + cap.chunkX + "_" + cap.chunkZ;
            String id = base;
            // Tries base first, then base_2, base_3 and so on. If "seat_oakford_4_-7" is taken,
            // the next try is "seat_oakford_4_-7_2".
            for (int n = 2; idTaken(r, id); n++) {
                id = base + "_" + n;
            }
            old.id = id;
            old.name = oldName;
            old.dimension = cap.dimension;
            old.blockX = cap.blockX;
            old.blockY = cap.blockY;
            old.blockZ = cap.blockZ;
            old.chunkX = cap.chunkX;
            old.chunkZ = cap.chunkZ;
            old.tier = cap.tier;
            old.validated = true;
            old.blocksPlaced = cap.blocksPlaced;
            // The capital's ledger entries are copied into the new town before the capital's own
            // ledger is cleared below.
            old.ledger.addAll(cap.ledger);
            r.settlements.add(old);
        }

        final Settlement crowned = town;
        // The crowned town is removed by identity rather than by name, so the old-seat town just
        // added stays, even if it has the same name.
        r.settlements.removeIf(x -> x == crowned);
        // A realm with no capital object gets one here, and the crowned town fills it.
        if (r.capital == null) r.capital = new Capital();
        cap = r.capital;
        cap.name = crowned.name;
        cap.dimension = crowned.dimension;
        cap.blockX = crowned.blockX;
        cap.blockY = crowned.blockY;
        cap.blockZ = crowned.blockZ;
        cap.chunkX = crowned.chunkX;
        cap.chunkZ = crowned.chunkZ;
        cap.tier = crowned.tier;
        cap.validated = true;
        cap.blocksPlaced = crowned.blocksPlaced;
        // The ledger is cleared first so entries from the old seat do not carry over into the new
        // capital.
        cap.ledger.clear();
        cap.ledger.addAll(crowned.ledger);
        // The cooldown is stamped only once the move has succeeded.
        r.lastCapitalMoveMs = now;
        st.m_77762_();
        Chronicle.proclaim(st, Chronicle.RISE, r.id,
                "The crown of " + r.displayName + " moved from " + oldName + " to " + crowned.name + ".");
        ok(src, "§6♚ The crown moves to §e" + crowned.name + "§6."
                + (hadSeat ? " §7" + oldName + " stands on as a town." : ""));
        return 1;
    }

    /**
     * Compares ids against towns only, ignoring case. The capital is not in settlements and is not
     * checked.
     */
    private static boolean idTaken(Realm r, String id) {
        for (Settlement s : r.settlements) {
            if (s.id.equalsIgnoreCase(id)) return true;
        }
        return false;
    }

    /**
     * Gives a town up for good, after a confirmation. Its fief lapses and its
     * tier is lost. The capital cannot be given up.
     */
    private static int dissolve(CommandContext<CommandSourceStack> ctx, boolean confirmed) {
        // Works in two steps. Without confirm it shows a clickable prompt and changes nothing.
        // With confirm it removes the town. The capital is not among the settlements, so it never
        // matches.
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm r = st.realmOf(p.m_20148_());
        if (r == null) return fail(src, "You are not in a realm.");
        if (!Realms.can(r, p.m_20148_(), Realms.P_TOWNS)) return fail(src, "You lack the §ftowns§c power.");
        String name = StringArgumentType.getString(ctx, "name");

        Settlement town = null;
        for (Settlement s : r.settlements) {
            if (s.id.equalsIgnoreCase(name) || s.name.equalsIgnoreCase(name)) {
                town = s;
            }
        }
        if (town == null) {
            return fail(src, "No such town in your realm. §7(The capital cannot be given up.)");
        }
        // The war check runs before the prompt, so a realm at war does not even see the confirm
        // button.
        if (Wars.isRealmInAnyWar(st, r.id)) {
            return fail(src, "Not while your realm is at war — a town given up in war is a town moved out of the enemy's reach.");
        }
        if (!confirmed) {
            final Settlement t = town;
            // The button reruns the same command with "confirm" added, using the town's name as
            // the argument.
            src.m_288197_(() -> Chat.row("§6Give up §e" + t.name + "§6 (" + t.tier + ")? "
                            + "§7Its fief lapses and its tier is lost; ground you still want must be claimed again.",
                    Chat.button("confirm", "/realm town dissolve " + t.name + " confirm",
                            "Give up " + t.name + " for good", Chat.NO)),
                    false);
            return 1;
        }

        final Settlement gone = town;
        // Removing the settlement is the only state change here. Nothing is refunded.
        r.settlements.removeIf(x -> x == gone);
        st.m_77762_();
        // Goes to the chronicle under FALL, unlike moveCrown, which proclaims under RISE.
        Chronicle.write(st, Chronicle.FALL, r.id, r.displayName + " gave up the town of " + gone.name + ".");
        ok(src, "§7The town of §e" + gone.name + "§7 is given up. Its fief has lapsed.");
        return 1;
    }

    /** Plants a new seat, or a colony far from home. */
    private static int found(CommandContext<CommandSourceStack> ctx) {
        // Founds a hamlet on the realm's own land, or plants a colony on land no realm holds. All
        // checks and the bill come before anything is created.
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");

        RealmState st = RealmState.get(src.m_81377_());
        Realm r = st.realmOf(p.m_20148_());
        if (r == null) return fail(src, "You are not in a realm.");
        if (!Realms.can(r, p.m_20148_(), Realms.P_TOWNS)) return fail(src, "You lack the §ftowns§c power.");

        String name = StringArgumentType.getString(ctx, "name");
        String badName = Realms.nameProblem(name);
        if (badName != null) return fail(src, badName);
        // Neither the capital nor any town may already bear the name.
        if (r.capital != null && r.capital.name.equalsIgnoreCase(name)) {
            return fail(src, "Your capital already bears that name.");
        }
        for (Settlement s : r.settlements) {
            if (s.name.equalsIgnoreCase(name)) {
                return fail(src, "Your realm already has a town named §e" + name + "§c.");
            }
        }

        // The dimension is stored as its id string, and the chunk is the block coordinate shifted
        // right by 4. This rounds toward negative infinity, so x=37 is chunk 2 and x=-1 is chunk
        // -1.
        String dim = p.m_9236_().m_46472_().m_135782_().toString();
        int cx = p.m_20183_().m_123341_() >> 4;
        int cz = p.m_20183_().m_123343_() >> 4;
        Realm owner = RealmClaims.owner(st, dim, cx, cz);
        // Land held by this realm or by no realm passes. Only another realm's chunk stops the
        // founding.
        if (owner != null && !owner.id.equals(r.id)) {
            return fail(src, "That ground belongs to §e" + owner.displayName + "§c.");
        }

        // Holdings are founded by the home realm upon its own land, or planted as
        // colonies upon land no realm holds — however far from home that ground
        // lies.
        boolean colony = owner == null;
        if (colony) {
            // The world border check uses block coordinates, not chunk coordinates.
            if (WorldBorderGuard.outside(p.m_20183_().m_123341_(), p.m_20183_().m_123343_())) {
                return fail(src, "That is beyond the edge of the known world.");
            }
            // A colony must keep its distance from every other realm's land.
            String near = foreignWithin(st, r, dim, cx, cz, DrarozaConfig.COLONY_MIN_DISTANCE_CHUNKS);
            if (near != null) {
                return fail(src, "A colony must stand at least §f" + DrarozaConfig.COLONY_MIN_DISTANCE_CHUNKS
                        + "§c chunks from any other realm's land — §e" + near + "§c is too close.");
            }
            // Counts colonies that have not yet taken root. With COLONY_PENDING_MAX at 1, one such
            // colony blocks the next.
            int rooting = 0;
            for (Settlement other : r.settlements) {
                if (other.colony && !other.validated) {
                    rooting++;
                }
            }
            if (rooting >= DrarozaConfig.COLONY_PENDING_MAX) {
                return fail(src, "Your realm already has a colony taking root. Build it up first — §f"
                        + DrarozaConfig.COLONY_ESTABLISH_BLOCKS + "§c blocks — then plant the next.");
            }
        }

        // A new hamlet may not be founded too close to another seat.
        String crowded = Capacity.seatTooClose(st, dim, cx, cz,
                DrarozaConfig.capitalRadius("hamlet"), r.id, null);
        // The crowding check runs for colonies too, using the hamlet's radius.
        if (crowded != null) {
            return fail(src, crowded);
        }

        // A colony pays the hamlet bill times COLONY_COST_MULTIPLIER. If the hamlet costs 32 of an
        // item and the multiplier is 3, the colony costs 96. A new list is built, so the
        // configured bill is left unchanged.
        List<DrarozaConfig.Cost> bill = DrarozaConfig.UPGRADE_COST.get("hamlet");
        if (colony) {
            List<DrarozaConfig.Cost> dear = new ArrayList<>();
            for (DrarozaConfig.Cost c : bill) {
                dear.add(new DrarozaConfig.Cost(c.item(), c.count() * DrarozaConfig.COLONY_COST_MULTIPLIER));
            }
            bill = dear;
        }
        if (!ItemCosts.has(p, bill)) {
            return fail(src, (colony ? "Planting a colony costs §f" : "Founding a town costs §f")
                    + ItemCosts.describe(bill) + "§c. You still need §f" + ItemCosts.missing(p, bill) + "§c.");
        }
        // Items are consumed only after every gate above has passed, so a refusal leaves the
        // inventory as it was.
        ItemCosts.consume(p, bill);

        Settlement s = new Settlement();
        // Timestamped: two towns with one name must never be one id.
        s.id = Realms.slug(name) + "_" + System.currentTimeMillis();
        s.name = name;
        s.dimension = dim;
        // The exact block is stored alongside its chunk.
        s.blockX = p.m_20183_().m_123341_();
        s.blockZ = p.m_20183_().m_123343_();
        s.blockY = p.m_20183_().m_123342_();
        s.chunkX = cx;
        s.chunkZ = cz;
        // A colony gets the "colony" tier and starts unvalidated. A hamlet on home land is
        // validated at once.
        s.tier = colony ? "colony" : "hamlet";
        s.colony = colony;
        s.validated = !colony;
        // The founder is the town's steward.
        s.governorUuid = p.m_20148_();
        s.governorName = p.m_36316_().getName();

        r.settlements.add(s);
        // Only a hamlet folds existing claims into a fief right away. A colony waits until it
        // takes root.
        if (!colony) Fiefs.absorb(r);
        st.m_77762_();
        // The founding deed is credited for both a hamlet and a colony.
        Epithets.credit(st, r, p.m_20148_(), p.m_36316_().getName(), Epithets.Deed.TOWN);
        if (colony) {
            ok(src, "§6⛵ §e" + name + "§6 is planted as a colony, and you are its steward. "
                    + "§7It holds a §f3x3§7-chunk foothold now. Lay §f" + DrarozaConfig.COLONY_ESTABLISH_BLOCKS
                    + "§7 blocks within §f" + DrarozaConfig.capitalRadius("hamlet")
                    + "§7 chunks of it and it takes root as a hamlet, with a §f7x7§7 fief of its own.");
            News.history("⛵  A Colony Is Planted",
                    "**" + r.displayName + "** has planted the colony of **" + name + "**, far from home.", 0x9B59B6);
            return 1;
        }
        ok(src, "§6⌂ §e" + name + "§6 is founded as a §fhamlet§6, and you are its steward. "
                + "§7(claim limit now " + Capacity.claimed(r) + "/" + Capacity.claimLimit(st, r) + ")");
        News.history("⌂  A Town Is Founded",
                "**" + r.displayName + "** has founded **" + name + "**.", 0x9B59B6);
        return 1;
    }

    /**
     * The display name of the first foreign realm holding a chunk inside
     * Chebyshev {@code radius} of a point, or {@code null} if there is none.
     */
    private static String foreignWithin(RealmState st, Realm mine, String dim, int cx, int cz, int radius) {
        // Asks RealmClaims.owner about each chunk in a (2r+1) by (2r+1) square, so radius 10 means
        // 441 lookups. It stops at the first foreign owner, scanning dx from low to high and then
        // dz.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                Realm o = RealmClaims.owner(st, dim, cx + dx, cz + dz);
                if (o != null && !o.id.equals(mine.id)) {
                    return o.displayName;
                }
            }
        }
        return null;
    }

    /**
     * Raises a town one tier, after these gates in order: not a colony still taking root, a next
     * tier exists, a bill is configured, enough blocks and members, no crowding, and no foreign
     * land in the widened fief. Then it takes items and coin.
     */
    private static int upgrade(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");

        RealmState st = RealmState.get(src.m_81377_());
        Realm r = st.realmOf(p.m_20148_());
        if (r == null) return fail(src, "You are not in a realm.");
        if (!Realms.can(r, p.m_20148_(), Realms.P_TOWNS)) return fail(src, "You lack the §ftowns§c power.");

        String name = StringArgumentType.getString(ctx, "name");
        Settlement town = null;
        for (Settlement s : r.settlements) {
            if (s.id.equalsIgnoreCase(name) || s.name.equalsIgnoreCase(name)) {
                town = s;
            }
        }
        if (town == null) return fail(src, "No such town in your realm.");

        // A colony still taking root is a hamlet in the making, not a seat
        // rising: it advances when it is built up, not when it is paid for.
        if (town.colony && !town.validated) {
            return fail(src, "§e" + town.name + "§c is a colony still taking root — §f"
                    + town.blocksPlaced + "§c/§f" + DrarozaConfig.COLONY_ESTABLISH_BLOCKS
                    + "§c blocks. It becomes a hamlet on its own once built up.");
        }

        String next = nextTier(town.tier);
        if (next == null) {
            return fail(src, "§e" + town.name + "§c is already a city — the highest a town can rise.");
        }
        List<DrarozaConfig.Cost> bill = DrarozaConfig.UPGRADE_COST.get(next);
        // A tier without an entry in UPGRADE_COST cannot be reached by raising.
        if (bill == null) return fail(src, "That tier cannot be built.");

        // The town must be built up enough, and the realm must have enough members.
        String unbuilt = establishGate(r, next, town.blocksPlaced);
        if (unbuilt != null) {
            return fail(src, "§e" + town.name + "§c cannot rise to a §f" + next + "§c yet. " + unbuilt);
        }

        // Checked before anything is paid: the widened seat must not crowd another.
        String crowded = Capacity.seatTooClose(st, town.dimension, town.chunkX, town.chunkZ,
                DrarozaConfig.capitalRadius(next), r.id, town.id);
        if (crowded != null) {
            return fail(src, "§e" + town.name + "§c cannot rise to a §f" + next + "§c here. " + crowded);
        }
        // The widened fief must not reach over another realm's land.
        String foreign = foreignInside(st, r, town.dimension, town.chunkX, town.chunkZ,
                DrarozaConfig.capitalRadius(next));
        if (foreign != null) {
            return fail(src, "§e" + town.name + "§c cannot rise to a §f" + next + "§c here. " + foreign);
        }

        // The tier's own coin bill rides on top of the materials, paid from the purse.
        int coin = DrarozaConfig.raiseCoin(next);
        // Items are checked before coin, and both are checked before anything is taken, so a
        // player short of coin loses no items.
        if (!ItemCosts.has(p, bill)) {
            return fail(src, "Raising §e" + town.name + "§c to §f" + next + "§c costs §f"
                    + ItemCosts.describe(bill) + coinPart(coin) + "§c. You still need §f" + ItemCosts.missing(p, bill) + "§c.");
        }
        if (coin > 0 && Coins.purse(p) < coin) {
            return fail(src, "Raising §e" + town.name + "§c to §f" + next + "§c also costs §e" + Coins.format(coin)
                    + "§c in coin, and you carry §e" + Coins.format(Coins.purse(p)) + "§c.");
        }
        ItemCosts.consume(p, bill);
        if (coin > 0) {
            Coins.take(p, coin);
        }

        town.tier = next;
        // A raised town is marked validated whatever its state was before.
        town.validated = true;
        Cues.toRealms(Cues.Cue.SEAT_RAISED, r);
        // Claims now inside the widened fief are folded into it.
        int absorbed = Fiefs.absorb(r);
        st.m_77762_();
        if (absorbed > 0) {
            ok(src, "§7The widened fief takes in §f" + absorbed + "§7 chunk(s) you had claimed — that capacity is yours again.");
        }
        ok(src, "§6⌂ §e" + town.name + "§6 has risen to a §f" + next + "§6. "
                + "§7(claim limit now " + Capacity.claimed(r) + "/" + Capacity.claimLimit(st, r) + ")");
        return 1;
    }

    /**
     * Uses the same gates as upgrade, but runs against r.capital, is limited to the monarch, and
     * posts a News entry. Capacity.THE_CAPITAL takes the place of a town id in the crowding check.
     */
    private static int upgradeCapital(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");

        RealmState st = RealmState.get(src.m_81377_());
        Realm r = st.realmOf(p.m_20148_());
        if (r == null) return fail(src, "You are not in a realm.");
        if (!Realms.isMonarch(r, p.m_20148_())) {
            return fail(src, "Only the monarch may raise the capital.");
        }

        // Assumes the realm has a capital object. A null or empty tier counts as "none", so the
        // first raise makes a hamlet.
        String next = nextTier(r.capital.tier);
        if (next == null) {
            return fail(src, "Your capital is already a city — the highest seat there is.");
        }
        List<DrarozaConfig.Cost> bill = DrarozaConfig.UPGRADE_COST.get(next);
        if (bill == null) return fail(src, "That tier cannot be built.");
        String unbuilt = establishGate(r, next, r.capital.blocksPlaced);
        if (unbuilt != null) {
            return fail(src, "Your capital cannot rise to a §f" + next + "§c yet. " + unbuilt);
        }
        // The widened capital must not crowd another seat.
        String crowded = Capacity.seatTooClose(st, r.capital.dimension, r.capital.chunkX,
                r.capital.chunkZ, DrarozaConfig.capitalRadius(next), r.id, Capacity.THE_CAPITAL);
        if (crowded != null) {
            return fail(src, "Your capital cannot rise to a §f" + next + "§c here. " + crowded);
        }
        // Nor may its widened fief reach over another realm's land.
        String foreign = foreignInside(st, r, r.capital.dimension, r.capital.chunkX, r.capital.chunkZ,
                DrarozaConfig.capitalRadius(next));
        if (foreign != null) {
            return fail(src, "Your capital cannot rise to a §f" + next + "§c here. " + foreign);
        }
        int coin = DrarozaConfig.raiseCoin(next);
        if (!ItemCosts.has(p, bill)) {
            return fail(src, "Raising your capital to §f" + next + "§c costs §f" + ItemCosts.describe(bill)
                    + coinPart(coin) + "§c. You still need §f" + ItemCosts.missing(p, bill) + "§c.");
        }
        if (coin > 0 && Coins.purse(p) < coin) {
            return fail(src, "Raising your capital to §f" + next + "§c also costs §e" + Coins.format(coin)
                    + "§c in coin, and you carry §e" + Coins.format(Coins.purse(p)) + "§c.");
        }
        ItemCosts.consume(p, bill);
        if (coin > 0) {
            Coins.take(p, coin);
        }

        r.capital.tier = next;
        r.capital.validated = true;
        Cues.toRealms(Cues.Cue.SEAT_RAISED, r);
        // Claims now inside the capital's widened fief are folded into it.
        int absorbed = Fiefs.absorb(r);
        st.m_77762_();
        if (absorbed > 0) {
            ok(src, "§7The widened fief takes in §f" + absorbed + "§7 chunk(s) you had claimed — that capacity is yours again.");
        }
        ok(src, "§6♚ §e" + r.capital.name + "§6 has risen to a §f" + next + "§6 — the realm's seat grows mighty.");
        News.history("♚  A Seat Ascends",
                "**" + r.displayName + "**'s capital **" + r.capital.name + "** has risen to a **" + next + "**.", 0xF1C40F);
        return 1;
    }

    /** The coin half of a tier's bill, worded to splice into either message. */
    private static String coinPart(int coin) {
        // Coin 0 gives "", so the cost message shows items only. Any positive amount adds an "and
        // ... in coin" clause.
        return coin > 0 ? "§c and §e" + Coins.format(coin) + "§c in coin" : "";
    }

    /**
     * The societal requirements a holding must meet before it may rise to
     * {@code next} — the built-up work that proves it is a settlement, and the
     * membership that proves the realm can hold it. Null when the realm qualifies;
     * otherwise a short explanation of what it still lacks.
     */
    private static String establishGate(Realm r, String next, int blocksPlaced) {
        // A tier with no configured requirements has no gate. Blocks are checked before members,
        // so only the first shortfall is reported. With {25, 5}, 30 blocks and 3 members, the
        // reply is about members.
        int[] req = DrarozaConfig.ESTABLISH_REQUIREMENTS.get(next);
        if (req == null) {
            return null;
        }
        int members = Math.max(1, r.members.size());
        if (blocksPlaced < req[0]) {
            return "It is not built up enough — §f" + blocksPlaced + "§c/§f" + req[0] + "§c blocks laid within its bounds.";
        }
        if (members < req[1]) {
            return "Your realm is too small to hold it — §f" + members + "§c/§f" + req[1] + "§c members.";
        }
        return null;
    }

    /**
     * Prints the capital first, then each town with its steward and progress, then the realm's
     * claim count against its limit.
     */
    private static int list(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm r = st.realmOf(p.m_20148_());
        if (r == null) return fail(src, "You are not in a realm.");

        // Assumes the realm has a capital object. Progress is left out when progress returns "".
        String capProgress = progress(r, r.capital.tier, r.capital.blocksPlaced);
        ok(src, "§6♚ Capital: §f" + r.capital.name + " §7(" + r.capital.tier + ")"
                + (capProgress.isEmpty() ? "" : " §8— " + capProgress));
        if (r.settlements.isEmpty()) {
            ok(src, "§7No towns yet — §f/realm town found <name>§7.");
            return 1;
        }
        for (Settlement s : r.settlements) {
            String gov = s.governorUuid != null ? " §7— steward §e" + s.governorName : "";
            // A colony still taking root shows its block count toward rooting instead of tier
            // progress.
            String prog = s.colony && !s.validated
                    ? "colony, " + s.blocksPlaced + "/" + DrarozaConfig.COLONY_ESTABLISH_BLOCKS
                        + " blocks to take root"
                    : progress(r, s.tier, s.blocksPlaced);
            ok(src, " §7• §f" + s.name + " §7(" + s.tier + ")" + gov
                    + (prog.isEmpty() ? "" : " §8— " + prog));
        }
        ok(src, "§7Claim limit: §f" + Capacity.claimed(r) + "§7/§f" + Capacity.claimLimit(st, r));
        return 1;
    }

    private static String nextTier(String tier) {
        // A null or empty tier counts as "none". The loop stops one short of the end, so "city"
        // and any unlisted tier return null.
        String cur = (tier == null || tier.isEmpty()) ? "none" : tier;
        for (int i = 0; i < LADDER.length - 1; i++) {
            if (LADDER[i].equals(cur)) return LADDER[i + 1];
        }
        return null;
    }

    private static ServerPlayer player(CommandSourceStack src) {
        // Fetching the player throws when the source is not a player, for example the console.
        // Catching that here turns it into null, which gets the "Players only." reply.
        try {
            return src.m_81375_();
        } catch (Exception e) {
            return null;
        }
    }

    private static void ok(CommandSourceStack src, String msg) {
        src.m_288197_(() -> Component.m_237113_(msg), false);
    }

    /**
     * Sends the message as an error and returns 0, the result each handler uses for a refused
     * command.
     */
    private static int fail(CommandSourceStack src, String msg) {
        src.m_81352_(Component.m_237113_(msg));
        return 0;
    }
}
