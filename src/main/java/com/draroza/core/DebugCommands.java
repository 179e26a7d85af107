/*
 * Registers the /wsdebug command tree when Forge fires its command registration event, and holds
 * one static handler per leaf. Mutating handlers share a pattern: fetch RealmState from the server
 * reached through the source, resolve a realm or its war through realmOf and warOf, overwrite
 * fields (mostly millisecond timestamps), call m_77762_ on the state, then report through audit,
 * which writes a log line and a chat line. Read-only handlers (info, war list, border, tune) only
 * chat through say. Handlers return 1 when they act and 0 through fail, except hireAll, which
 * returns its hire count.
 */
package com.draroza.core;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.draroza.Draroza;
import com.draroza.camps.CampCommands;
import com.draroza.map.WorldBorderGuard;
import com.draroza.realm.Flags;
import com.draroza.realm.Member;
import com.draroza.realm.Realm;
import com.draroza.realm.Realms;
import com.draroza.recruits.EngineProbe;
import com.draroza.trade.Coins;
import com.draroza.war.War;
import com.draroza.war.Wars;
import com.draroza.world.OreDistricts;
import com.draroza.world.RecipeConfig;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * {@code /wsdebug} &mdash; the tester's console over the realm, the war and
 * the ownership-by-presence layer.
 *
 * <p>These commands compress time, show the values every gate is checked
 * against, and say plainly what happened &mdash; and every mutation is logged
 * with the issuing source.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class DebugCommands
{
    /**
     * Every member is static, so the private constructor leaves nothing to instantiate.
     */
    private DebugCommands() {}

    /**
     * The class-level EventBusSubscriber annotation is what makes Forge call this static method;
     * no explicit registration of the handler exists.
     */
    @SubscribeEvent
    public static void onRegister(RegisterCommandsEvent event)
    {
        // Builds the whole tree in one register call, with the whole /wsdebug node gated by the
        // requires predicate. Brigadier enforces argument ranges before any handler runs: radius
        // 1–64 with a default of 10 when omitted, vigil hour 0–23, score ±100000, coin gold
        // 1–4096. Nodes built by CampCommands, Flags, RecipeConfig, OreDistricts and EngineProbe
        // are attached as further children alongside the local ones.
        event.getDispatcher().register(
                Commands.m_82127_("wsdebug").requires(s -> s.m_6761_(2))

                        .then(Commands.m_82127_("info").executes(DebugCommands::info))

                        // ── /wsdebug hireall [radius] ────────────────────
                        .then(Commands.m_82127_("hireall")
                                .executes(c -> hireAll(c, 10))
                                .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1, 64))
                                        .executes(c -> hireAll(c,
                                                IntegerArgumentType.getInteger(c, "radius")))))

                        // ── /wsdebug war … ────────────────────────────────
                        .then(Commands.m_82127_("war")

                                .then(Commands.m_82127_("list").executes(DebugCommands::warList))

                                .then(Commands.m_82127_("muster")
                                        .then(Commands.m_82129_("realm", StringArgumentType.word())
                                                .executes(DebugCommands::warMuster)))

                                .then(Commands.m_82127_("score")
                                        .then(Commands.m_82129_("realm", StringArgumentType.word())
                                                .then(Commands.m_82129_("points",
                                                        IntegerArgumentType.integer(-100000, 100000))
                                                        .executes(DebugCommands::warScore))))

                                .then(Commands.m_82127_("clock")
                                        .then(Commands.m_82129_("realm", StringArgumentType.word())
                                                .then(Commands.m_82129_("minutes",
                                                        IntegerArgumentType.integer(0, 100000))
                                                        .executes(DebugCommands::warClock))))

                                .then(Commands.m_82127_("field")
                                        .then(Commands.m_82129_("realm", StringArgumentType.word())
                                                .executes(DebugCommands::warField))))

                        // ── /wsdebug border ───────────────────────────────
                        .then(Commands.m_82127_("border").executes(DebugCommands::border))

                        // ── /wsdebug truce clear ──────────────────────────
                        .then(Commands.m_82127_("truce")
                                .then(Commands.m_82127_("clear").executes(DebugCommands::truceClear)))

                        // ── subcommands contributed by other modules ──────
                        .then(CampCommands.node())

                        .then(Flags.node())

                        .then(RecipeConfig.node())

                        .then(OreDistricts.node())

                        .then(EngineProbe.node())

                        // ── /wsdebug realm … ──────────────────────────────
                        .then(Commands.m_82127_("realm")

                                .then(Commands.m_82127_("vigil")
                                        .then(Commands.m_82129_("realm", StringArgumentType.word())
                                                .then(Commands.m_82129_("hour",
                                                        IntegerArgumentType.integer(0, 23))
                                                        .executes(DebugCommands::realmVigil))))

                                .then(Commands.m_82127_("founded")
                                        .then(Commands.m_82129_("realm", StringArgumentType.word())
                                                .then(Commands.m_82129_("hoursAgo",
                                                        IntegerArgumentType.integer(0, 100000))
                                                        .executes(DebugCommands::realmFounded))))

                                .then(Commands.m_82127_("humbled")
                                        .then(Commands.m_82129_("realm", StringArgumentType.word())
                                                .then(Commands.m_82129_("hours",
                                                        IntegerArgumentType.integer(0, 100000))
                                                        .executes(DebugCommands::realmHumbled)))))

                        // ── /wsdebug seen — age a member toward the interregnum
                        .then(Commands.m_82127_("seen")
                                .then(Commands.m_82129_("player", StringArgumentType.word())
                                        .then(Commands.m_82129_("hoursAgo",
                                                IntegerArgumentType.integer(0, 100000))
                                                .executes(DebugCommands::seen))))

                        // ── /wsdebug tune … ───────────────────────────────
                        .then(Commands.m_82127_("tune")
                                .then(Commands.m_82127_("reload").executes(DebugCommands::tuneReload))
                                .then(Commands.m_82127_("show").executes(DebugCommands::tuneShow))
                                .then(Commands.m_82127_("list")
                                        .executes(c -> tuneList(c, ""))
                                        .then(Commands.m_82129_("filter", StringArgumentType.word())
                                                .executes(c -> tuneList(c,
                                                        StringArgumentType.getString(c, "filter"))))))

                        // ── mint coin ─────────────────────────────────────
                        .then(Commands.m_82127_("coin")
                                .then(Commands.m_82129_("gold", IntegerArgumentType.integer(1, 4096))
                                        .executes(DebugCommands::coin))));
    }

    /** Describe the world border around the caller's position. */
    private static int border(CommandContext<CommandSourceStack> ctx)
    {
        // Looks up world-border text for the caller's own position; each returned line becomes a
        // separate chat message.
        CommandSourceStack src = ctx.getSource();
        // Two coordinates of this position are floored before the int cast, so negative positions
        // round down, for example -0.5 becomes block -1 rather than 0.
        Vec3 at = src.m_81371_();
        for (String line : WorldBorderGuard.describe(
                (int) Math.floor(at.f_82479_), (int) Math.floor(at.f_82481_)))
            say(src, line);
        return 1;
    }

    /**
     * Lists every war in the state, including ended ones, then a footer of the configured war
     * thresholds.
     */
    private static int warList(CommandContext<CommandSourceStack> ctx)
    {
        CommandSourceStack src = ctx.getSource();
        // Each handler fetches the state afresh from the server object of the source, so no state
        // is cached in this class.
        RealmState st = RealmState.get(src.m_81377_());
        // Returning say here yields 1, so an empty list still counts as a completed command.
        if (st.wars.isEmpty()) return say(src, "§7No wars, ended or otherwise.");

        // One timestamp is shared across all rows so their remaining times are measured from the
        // same instant.
        long now = System.currentTimeMillis();
        say(src, "§6⚔ Wars §7(" + st.wars.size() + ")");
        for (War w : st.wars.values())
        {
            // Mustering wars count down to the muster end and all others to the campaign end. For
            // ended wars the value is computed but not printed, since the outcome is shown
            // instead.
            long left = w.isMuster() ? w.musterEndMs - now : w.campaignEndMs - now;
            // Minutes come from truncating integer division: 119999 ms left shows as 1m, and an
            // overdue -30000 ms shows as 0m because Java division rounds toward zero. The field
            // column reads A or - for the attacker, then D or - for the defender, so only the
            // attacker having taken the field gives "A-".
            say(src, "  §f" + name(st, w.attackerId) + " §7vs §f" + name(st, w.defenderId)
                    + " §8[" + w.goal.name().toLowerCase(Locale.ROOT) + "]"
                    + " §7state=§f" + w.state
                    + " §7score=§f" + w.score
                    + " §7field=§f" + (w.atkTookField ? "A" : "-") + (w.defTookField ? "D" : "-")
                    + " §7present=§f" + (w.attackMs / 60000) + "m/" + (w.defenceMs / 60000) + "m"
                    + ("ended".equals(w.state)
                        ? " §7outcome=§f" + w.outcome
                        : " §7next in §f" + (left / 60000) + "m"));
        }
        // Shows the same config values that warScore and warField clamp against, with the muster
        // proof converted to whole minutes.
        say(src, "§8decision margin §7" + DrarozaConfig.WAR_DECISION_MARGIN
                + "§8 · instant win §7" + DrarozaConfig.WAR_WIN_SCORE
                + "§8 · muster proof §7" + (DrarozaConfig.WAR_MUSTER_PROOF_MS / 60000) + "m");
        return 1;
    }

    /**
     * Cuts a mustering war's muster short. Wars in any other state are refused with their current
     * state named.
     */
    private static int warMuster(CommandContext<CommandSourceStack> ctx)
    {
        CommandSourceStack src = ctx.getSource();
        RealmState st = RealmState.get(src.m_81377_());
        War w = warOf(ctx, st);
        if (w == null) return 0;
        if (!w.isMuster()) return fail(src,
                "That war is §f" + w.state + "§c, not mustering.");
        // Placing the muster end one millisecond before now means the deadline has already passed
        // when next read, and the reply tells the operator the next war tick will start the
        // campaign.
        w.musterEndMs = System.currentTimeMillis() - 1;
        st.m_77762_();
        return audit(src, "muster ended for " + name(st, w.attackerId)
                        + " vs " + name(st, w.defenderId),
                "§aMuster over — the campaign begins on the next war tick (§f≤5s§a).");
    }

    /**
     * Sets the war score outright, whatever its state, as long as warOf found an unfinished war.
     */
    private static int warScore(CommandContext<CommandSourceStack> ctx)
    {
        CommandSourceStack src = ctx.getSource();
        RealmState st = RealmState.get(src.m_81377_());
        War w = warOf(ctx, st);
        if (w == null) return 0;
        int pts = IntegerArgumentType.getInteger(ctx, "points");
        // Clamps into the range from minus the instant-win score to plus it. With an instant-win
        // score of 500, points 800 become 500 and -800 become -500, while 120 stays 120.
        w.score = Math.max(-DrarozaConfig.WAR_WIN_SCORE,
                Math.min(DrarozaConfig.WAR_WIN_SCORE, pts));
        st.m_77762_();
        // Absolute, not a delta; clamped to the instant-win score either way.
        return audit(src, "war score set to " + w.score,
                "§aScore §f" + w.score + "§7 (+ favours §f" + name(st, w.attackerId)
                        + "§7). Decision margin §f" + DrarozaConfig.WAR_DECISION_MARGIN
                        + "§7, instant win §f" + DrarozaConfig.WAR_WIN_SCORE + "§7.");
    }

    /** Set the campaign deadline; 0 means the next war tick. */
    private static int warClock(CommandContext<CommandSourceStack> ctx)
    {
        // Unlike warMuster, this requires isActive, so a war still mustering must have its muster
        // ended first, as the failure text says.
        CommandSourceStack src = ctx.getSource();
        RealmState st = RealmState.get(src.m_81377_());
        War w = warOf(ctx, st);
        if (w == null) return 0;
        if (!w.isActive()) return fail(src,
                "That war is §f" + w.state + "§c — end the muster first with §f/wsdebug war muster§c.");

        int mins = IntegerArgumentType.getInteger(ctx, "minutes");
        // The 60_000L literal makes the multiplication long. The largest allowed 100000 minutes
        // gives 6,000,000,000 ms, which would overflow an int. Zero puts the deadline at the
        // current instant.
        w.campaignEndMs = System.currentTimeMillis() + mins * 60_000L;
        st.m_77762_();
        return audit(src, "campaign deadline set to +" + mins + "m",
                mins == 0
                        ? "§aThe Reckoning falls on the next war tick."
                        : "§aCampaign ends in §f" + mins + "§a minute(s).");
    }

    /** Mark both sides as having taken the field. */
    private static int warField(CommandContext<CommandSourceStack> ctx)
    {
        // Fakes attendance for both principals at once; neither flag can be set alone through this
        // command.
        CommandSourceStack src = ctx.getSource();
        RealmState st = RealmState.get(src.m_81377_());
        War w = warOf(ctx, st);
        if (w == null) return 0;
        w.atkTookField = true;
        w.defTookField = true;
        // Presence is raised to at least the muster proof and never lowered. With a 10-minute
        // proof (600000 ms), an attackMs of 120000 becomes 600000, while 900000 is kept as it is.
        w.attackMs = Math.max(w.attackMs, DrarozaConfig.WAR_MUSTER_PROOF_MS);
        w.defenceMs = Math.max(w.defenceMs, DrarozaConfig.WAR_MUSTER_PROOF_MS);
        st.m_77762_();
        return audit(src, "both sides marked as having taken the field",
                "§aBoth sides now count as having mustered — the bond is redeemable "
                        + "and the Reckoning will not award on absence alone.");
    }

    /**
     * Wipes every truce in the state, not only those involving one realm.
     */
    private static int truceClear(CommandContext<CommandSourceStack> ctx)
    {
        CommandSourceStack src = ctx.getSource();
        RealmState st = RealmState.get(src.m_81377_());
        // The size is read before clear so the reply can report how many truces were removed.
        int n = st.truces.size();
        st.truces.clear();
        st.m_77762_();
        return audit(src, "cleared " + n + " truce(s)",
                "§aCleared §f" + n + "§a truce(s) — anyone may declare on anyone again.");
    }

    /** Move a vigil now and clear its change cooldown. */
    private static int realmVigil(CommandContext<CommandSourceStack> ctx)
    {
        // The hour argument is already limited to 0–23 by the command tree, so no further range
        // check is done here.
        CommandSourceStack src = ctx.getSource();
        RealmState st = RealmState.get(src.m_81377_());
        Realm r = realmOf(ctx, st);
        if (r == null) return 0;
        r.vigilHour = IntegerArgumentType.getInteger(ctx, "hour");
        // Zeroing the stored set time is what the method doc calls clearing the change cooldown.
        // It is written after the hour so both land before the state call.
        r.vigilSetMs = 0L;
        st.m_77762_();
        return audit(src, r.displayName + " vigil -> " + r.vigilHour,
                "§a" + r.displayName + "'s watch is now §f" + r.vigilLabel()
                        + "§a, and the change cooldown is cleared.");
    }

    /** Age (or rejuvenate) a realm &mdash; the new-realm protection is measured from this. */
    private static int realmFounded(CommandContext<CommandSourceStack> ctx)
    {
        // Rewrites the founding time only; other realm fields are left untouched.
        CommandSourceStack src = ctx.getSource();
        RealmState st = RealmState.get(src.m_81377_());
        Realm r = realmOf(ctx, st);
        if (r == null) return 0;
        int h = IntegerArgumentType.getInteger(ctx, "hoursAgo");
        // Counts back from now in hours, for example 48 gives now minus 172,800,000 ms. Zero marks
        // the realm as founded this instant, which restarts the new-realm protection window.
        r.foundedAtMs = System.currentTimeMillis() - h * 3_600_000L;
        st.m_77762_();
        return audit(src, r.displayName + " founded " + h + "h ago",
                "§a" + r.displayName + " now counts as founded §f" + h + "h§a ago. "
                        + "New-realm protection lasts §f" + (DrarozaConfig.NEW_REALM_PROTECTION_MS / 3_600_000L)
                        + "h§a.");
    }

    /** Humble a realm for the given hours; 0 lifts it. */
    private static int realmHumbled(CommandContext<CommandSourceStack> ctx)
    {
        // A nonzero value replaces any existing humbled period rather than extending it.
        CommandSourceStack src = ctx.getSource();
        RealmState st = RealmState.get(src.m_81377_());
        Realm r = realmOf(ctx, st);
        if (r == null) return 0;
        int h = IntegerArgumentType.getInteger(ctx, "hours");
        // Zero stores 0L instead of a time in the past. Otherwise the end is now plus h hours, for
        // example 6 gives now plus 21,600,000 ms.
        r.humbledUntilMs = h == 0 ? 0L : System.currentTimeMillis() + h * 3_600_000L;
        st.m_77762_();
        // The creditor note is added only when humbledBy is empty, which warns that the realm can
        // pay its way out without a creditor.
        return audit(src, r.displayName + " humbled for " + h + "h",
                h == 0
                        ? "§a" + r.displayName + " is no longer humbled."
                        : "§a" + r.displayName + " is humbled for §f" + h + "h§a"
                        + (r.humbledBy.isEmpty() ? " §7(no creditor — /realm war pay will lapse it free)" : "") + ".");
    }

    /** Set how long a member has been away &mdash; the interregnum is a function of this age. */
    private static int seen(CommandContext<CommandSourceStack> ctx)
    {
        // Matches members by display name, ignoring case, across every realm, so one player
        // enrolled in several realms has each entry aged.
        CommandSourceStack src = ctx.getSource();
        RealmState st = RealmState.get(src.m_81377_());
        String who = StringArgumentType.getString(ctx, "player");
        int hoursAgo = IntegerArgumentType.getInteger(ctx, "hoursAgo");
        // Computed once so every matching entry gets the same stamp; for example 72 hours ago is
        // now minus 259,200,000 ms.
        long when = System.currentTimeMillis() - hoursAgo * 3_600_000L;

        // Collects the display names of realms where a match was found, joined by ", ", for both
        // the log line and the reply.
        StringBuilder where = new StringBuilder();
        for (Realm r : st.realms.values())
            for (Member m : r.members.values())
                if (who.equalsIgnoreCase(m.name))
                {
                    m.lastSeenMs = when;
                    if (where.length() > 0) where.append(", ");
                    where.append(r.displayName);
                }
        // With no match, the handler fails before the state call, so nothing is changed.
        if (where.length() == 0) return fail(src, "No realm has a member named §f" + who + "§c.");
        st.m_77762_();

        // A player who is logged in gets restamped by the upkeep tick within
        // a minute -- say so, rather than let the aging silently not happen.
        boolean online = src.m_81377_().m_6846_().m_11255_(who) != null;
        if (online) src.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_(
                "§eThey are online — the upkeep tick will restamp them within a minute. "
                        + "Have them log out first."), false);
        // The reply ends with the interregnum threshold and the active-member window so the
        // operator can compare the new age against both.
        return audit(src, who + " last-seen aged " + hoursAgo + "h in " + where,
                "§a" + who + " was last seen §f" + hoursAgo + "h§a ago in §f" + where
                        + "§a. Interregnum at §f" + (DrarozaConfig.INTERREGNUM_MS / 3_600_000L)
                        + "h§a; capacity counts members seen within §f" + DrarozaConfig.ACTIVE_MEMBER_DAYS + "d§a.");
    }

    /** Mint coin to the calling player. */
    private static int coin(CommandContext<CommandSourceStack> ctx)
    {
        // Only a player source can receive coin; console and other sources get the "Players only."
        // failure.
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = src.m_230896_();
        if (p == null) return fail(src, "Players only.");
        // Coins.valueOf turns the gold count into the value used by both Coins.give and
        // Coins.format, so the log line records that converted value, not the raw argument.
        int value = Coins.valueOf(
                IntegerArgumentType.getInteger(ctx, "gold"), "gold");
        Coins.give(p, value);
        return audit(src, "minted " + value + " in coin",
                "§aMinted §f" + Coins.format(value) + "§a.");
    }

    /**
     * Hire every unowned recruit within {@code radius} blocks to the calling
     * player and set them following.
     *
     * <p>Recruits owned by other players are left alone. Assignment runs
     * through {@link AbstractRecruitEntity#assignToPlayer}; when it does not
     * leave the recruit owned by this player, the owner is cleared again and
     * the recruit counts as refused, with a hint to switch to creative.
     */
    private static int hireAll(CommandContext<CommandSourceStack> ctx, int radius)
    {
        // The non-player path sends the failure directly instead of calling fail, with the same 0
        // result.
        CommandSourceStack src = ctx.getSource();
        if (!(src.m_81373_() instanceof ServerPlayer p))
        {
            src.m_81352_(net.minecraft.network.chat.Component.m_237113_("Players only."));
            return 0;
        }

        // Three tallies feed the summary: recruits hired, assignments that did not stick, and
        // recruits owned by someone else.
        int hired = 0, refused = 0, others = 0;
        // The box query is a coarse pre-filter; only entities passing the m_6084_ predicate are
        // returned.
        for (AbstractRecruitEntity r : p.m_284548_().m_6443_(
                AbstractRecruitEntity.class, p.m_20191_().m_82400_(radius), e -> e.m_6084_()))
        {
            // A second check against the same radius drops entities that fall inside the box but
            // exceed radius by this measure.
            if (r.m_20270_(p) > radius) continue;
            if (r.getIsOwned())
            {
                // Only touch our own men; other players' soldiers are counted and left alone.
                if (!p.m_20148_().equals(r.getOwnerUUID())) others++;
                // Recruits already owned by this player are skipped without being counted in any
                // tally.
                continue;
            }

            // The second argument is passed as null. Whether the assignment took effect is judged
            // only by the ownership check that follows.
            r.assignToPlayer(p.m_20148_(), null);

            // The assignment was accepted only if the recruit now belongs to this player.
            if (r.getIsOwned() && p.m_20148_().equals(r.getOwnerUUID()))
            {
                // Only accepted recruits get follow state 1; refused ones keep whatever follow
                // state they had.
                r.setFollowState(1);
                hired++;
            }
            else
            {
                // Undo any owner written by the refused assignment.
                r.setOwnerUUID(Optional.empty());
                // Each refused recruit is counted once; the summary advises switching to creative
                // unless the player already passes the m_7500_ check.
                refused++;
            }
        }

        // Copied into new locals because the lambda below can only capture effectively final
        // values, and the loop counters are reassigned.
        int hiredCount = hired, refusedCount = refused, otherCount = others;
        src.m_288197_(() -> net.minecraft.network.chat.Component.m_237113_(
                "§aHired " + hiredCount + " soldier(s) within " + radius + " blocks."
                        + (refusedCount > 0 ? " §c" + refusedCount + " refused"
                        + (p.m_7500_() ? "." : " -- switch to creative and try again.") : "")
                        + (otherCount > 0 ? " §7" + otherCount + " belong to other players and were left alone." : "")),
                true);
        // The command result is the hire count, so a run that hires nobody returns 0 even though a
        // summary was sent.
        return hiredCount;
    }

    private static int info(CommandContext<CommandSourceStack> ctx)
    {
        // Prints only values, with no state lookup, so this works without any realms.
        CommandSourceStack src = ctx.getSource();
        say(src, "§6Draroza tunables §7(the ones you will be checking against)");
        // The muster and campaign lengths are fixed text here. They are not read from
        // DrarozaConfig, unlike the values around them.
        say(src, "  §7muster §f24h§7 · campaign §f8h§7 · muster proof §f"
                + DrarozaConfig.WAR_MUSTER_PROOF_MS / 60000 + "m");
        // War scoring constants shown here are the same config fields that warList and warScore
        // display.
        say(src, "  §7decision margin §f" + DrarozaConfig.WAR_DECISION_MARGIN
                + "§7 · instant win §f" + DrarozaConfig.WAR_WIN_SCORE
                + "§7 · kill §f" + DrarozaConfig.WAR_KILL_SCORE
                + "§7 · chunk §f" + DrarozaConfig.CONTEST_SCORE
                + "§7 (cap §f" + DrarozaConfig.CONTEST_SCORE_CAP + "§7)");
        // Protection is shown in hours but the interregnum in whole days, for example 604,800,000
        // ms becomes 168 hours and then 7d.
        say(src, "  §7new-realm shield §f" + (DrarozaConfig.NEW_REALM_PROTECTION_MS / 3_600_000L)
                + "h§7 · interregnum §f" + (DrarozaConfig.INTERREGNUM_MS / 3_600_000L / 24)
                + "d§7 · vigil §f" + DrarozaConfig.VIGIL_LENGTH_H + "h");
        say(src, "  §7war bond §f" + DrarozaConfig.WAR_DECLARATION_BASE_GOLD + "g"
                + "§7 · indemnity §f" + DrarozaConfig.INDEMNITY_GOLD
                + "g+" + DrarozaConfig.INDEMNITY_TIER_GOLD + "g/tier"
                + "§7 · beset ceiling §f" + DrarozaConfig.MAX_BESET_WEIGHT);
        say(src, "  §7claims: base §f" + DrarozaConfig.BASE_CHUNKS
                + "§7 +§f" + DrarozaConfig.CHUNKS_PER_MEMBER + "§7/member"
                + " +§f" + DrarozaConfig.CHUNKS_PER_SETTLEMENT + "§7/settlement"
                + ", hard cap §f" + DrarozaConfig.HARD_CAP);
        return 1;
    }

    // ---- helpers ------------------------------------------------------------

    private static Realm realmOf(CommandContext<CommandSourceStack> ctx, RealmState st)
    {
        // Failures are reported here, so callers return 0 on null without sending a second
        // message.
        String q = StringArgumentType.getString(ctx, "realm");
        Realm r = Realms.byName(st, q);
        if (r == null) fail(ctx.getSource(), "No realm named §f" + q + "§c.");
        return r;
    }

    /** The first unfinished war a realm is a principal in, or null. If there
     *  are several, the message says which one is being acted on. */
    private static War warOf(CommandContext<CommandSourceStack> ctx, RealmState st)
    {
        // A missing realm has already been reported by realmOf, so only null needs to be passed
        // on.
        Realm r = realmOf(ctx, st);
        if (r == null) return null;
        War first = null;
        int n = 0;
        // Scans every war, skipping ended ones, and keeps the first match in iteration order while
        // still counting every match.
        for (War w : st.wars.values())
            if (!"ended".equals(w.state) && Wars.isPrincipal(w, r.id))
            {
                if (first == null) first = w;
                n++;
            }
        if (first == null)
        {
            fail(ctx.getSource(),
                    "§e" + r.displayName + "§c is in no unfinished war.");
            return null;
        }
        // The opponent named is whichever principal is not this realm: the defender when this
        // realm attacked, otherwise the attacker.
        if (n > 1) say(ctx.getSource(), "§e" + r.displayName + " is in " + n
                + " unfinished wars; acting on the one against §f"
                + name(st, r.id.equals(first.attackerId) ? first.defenderId : first.attackerId)
                + "§e. Name the other realm to reach a different one.");
        return first;
    }

    /**
     * Falls back to the raw id when no realm has it, so a war whose side is gone still prints
     * something.
     */
    private static String name(RealmState st, String id)
    {
        Realm r = st.realm(id);
        return r == null ? id : r.displayName;
    }

    /** Log who changed what; chat what happened. */
    private static int audit(CommandSourceStack src, String logLine, String chatLine)
    {
        // Logged at warn level, with the source's m_81368_ value first, so every change made
        // through /wsdebug stands out in the server log. The log text and the chat text are
        // separate arguments because they differ.
        Draroza.LOGGER.warn("[wsdebug] {} :: {}", src.m_81368_(), logLine);
        say(src, chatLine);
        return 1;
    }

    // ── /wsdebug tune ───────────────────────────────────────────────────

    private static int tuneReload(CommandContext<CommandSourceStack> ctx)
    {
        // Tuning.load returns a summary string, which is printed before the overrides now in
        // effect.
        CommandSourceStack src = ctx.getSource();
        String report = Tuning.load();
        say(src, "§6⚙ Tuning reloaded. §f" + report);
        for (String line : Tuning.applied()) say(src, "  §7" + line);
        return 1;
    }

    private static int tuneShow(CommandContext<CommandSourceStack> ctx)
    {
        // Shows only overridden values; tuneList is the path to the full catalogue.
        CommandSourceStack src = ctx.getSource();
        List<String> on = Tuning.applied();
        if (on.isEmpty()) return say(src, "§7Nothing is overridden; every value is as the code ships it.");
        say(src, "§6⚙ Overridden (" + on.size() + "):");
        for (String line : on) say(src, "  §f" + line);
        return 1;
    }

    /**
     * An empty filter comes from the bare list form and is used for the lookup and the header.
     */
    private static int tuneList(CommandContext<CommandSourceStack> ctx, String filter)
    {
        CommandSourceStack src = ctx.getSource();
        // No match fails with the filter quoted, and an empty filter still prints as ''.
        List<String> all = Tuning.list(filter);
        if (all.isEmpty()) return fail(src, "No setting matches '" + filter + "'.");
        // Chat is not a file; cap it and point at the file rather than scroll
        // the operator's screen into the ground.
        int shown = Math.min(all.size(), 40);
        // With 95 matches for a filter, the header reads "95 setting(s) matching '…', first 40"
        // and the pointer to the defaults file follows the 40 rows.
        say(src, "§6⚙ " + all.size() + " setting(s)"
                + (filter.isEmpty() ? "" : " matching '" + filter + "'")
                + (shown < all.size() ? ", first " + shown + "" : "") + ":");
        for (int i = 0; i < shown; i++) say(src, "  §7" + all.get(i));
        if (shown < all.size())
            say(src, "§8…the full catalogue is config/draroza-tuning.defaults.json");
        return 1;
    }

    /**
     * Returns 1 so handlers can finish with return say(...) in a single line.
     */
    private static int say(CommandSourceStack src, String msg)
    {
        src.m_288197_(() -> Component.m_237113_(msg), false);
        return 1;
    }

    /**
     * Sends through a different source method than say and returns 0, which is the result that
     * failing handlers pass back to the dispatcher.
     */
    private static int fail(CommandSourceStack src, String msg)
    {
        src.m_81352_(Component.m_237113_(msg));
        return 0;
    }
}
