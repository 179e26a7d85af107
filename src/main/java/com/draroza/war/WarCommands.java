package com.draroza.war;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;
import com.draroza.realm.Council;
import com.draroza.realm.Realm;
import com.draroza.realm.Realms;

import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * War commands under {@code /realm}: declaring, status, surrender, allies,
 * peace terms and the war council.
 */
public final class WarCommands {
    private WarCommands() {}

    public static void contribute(LiteralArgumentBuilder<CommandSourceStack> realm) {
        // Brigadier tries a literal child before a word argument at the same node, so under
        // parley, accept and decline a foe whose id spells terms, cede, hostage, fealty or release
        // reaches the literal branch, never the foe argument.
        realm.then(Commands.m_82127_("war")
                .then(Commands.m_82127_("declare")
                        .then(Commands.m_82129_("realm", StringArgumentType.word())
                                // Bare goal literals — `/realm war declare <realm> conquest` —
                                // declare the war without any follow-up command. `declareGoal`
                                // threads the parsed name into `declareWith` so the same
                                // cost and council checks apply.
                                .then(Commands.m_82127_("subjugate")
                                        .executes(c -> declareGoal(c, "subjugate")))
                                .then(Commands.m_82127_("humiliate")
                                        .executes(c -> declareGoal(c, "humiliate")))
                                .then(Commands.m_82127_("conquest")
                                        .executes(c -> declareGoal(c, "conquest")))))
                // `/realm war info` and `/realm war status` both show the war dashboard.
                // `pay` settles the indemnity owed to the realm that humbled yours.
                .then(Commands.m_82127_("info")
                        .executes(WarCommands::status))
                .then(Commands.m_82127_("pay")
                        .executes(WarCommands::indemnity))
                // Capitulation: `/realm war capitulate [foe]` hands the foe its war goal,
                // after a second call confirms it.
                .then(Commands.m_82127_("capitulate")
                        .executes(WarCommands::surrender)
                        .then(Commands.m_82129_("foe", StringArgumentType.word())
                                .suggests(WarCommands::foes)
                                .executes(WarCommands::surrender)))
                // Call-to-arms: a realm at war summons `ally` to fight alongside it.
                .then(Commands.m_82127_("summon")
                        .then(Commands.m_82129_("realm", StringArgumentType.word())
                                .executes(WarCommands::summon)))
                .then(Commands.m_82127_("join")   .executes(c -> answer(c, true)))
                .then(Commands.m_82127_("refuse") .executes(c -> answer(c, false)))
                // Peace terms between the realms at war: a white peace, or one named term.
                .then(Commands.m_82127_("parley")
                        .executes(WarCommands::parley)
                            // The menu of terms and what this war has earned you to ask with.
                        .then(Commands.m_82127_("terms").executes(WarCommands::parleyVocabulary)
                            .then(Commands.m_82129_("foe", StringArgumentType.word())
                                    .suggests(WarCommands::foes)
                                    .executes(WarCommands::parleyVocabulary)))
                        .then(Commands.m_82127_("cede")
                            .then(Commands.m_82129_("chunks", IntegerArgumentType.integer(1, 64))
                                    .executes(WarCommands::parleyCede)
                                .then(Commands.m_82129_("foe", StringArgumentType.word())
                                        .suggests(WarCommands::foes)
                                        .executes(WarCommands::parleyCede))))
                        .then(Commands.m_82127_("hostage")
                            .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                    .executes(WarCommands::parleyHostage)
                                .then(Commands.m_82129_("foe", StringArgumentType.word())
                                        .suggests(WarCommands::foes)
                                        .executes(WarCommands::parleyHostage))))
                        .then(Commands.m_82127_("fealty")
                            .executes(c -> parleyFlat(c, PeaceTerms.Term.FEALTY))
                            .then(Commands.m_82129_("foe", StringArgumentType.word())
                                    .suggests(WarCommands::foes)
                                    .executes(c -> parleyFlat(c, PeaceTerms.Term.FEALTY))))
                        .then(Commands.m_82127_("release")
                            .executes(c -> parleyFlat(c, PeaceTerms.Term.RELEASE))
                            .then(Commands.m_82129_("foe", StringArgumentType.word())
                                    .suggests(WarCommands::foes)
                                    .executes(c -> parleyFlat(c, PeaceTerms.Term.RELEASE))))
                        .then(Commands.m_82129_("foe", StringArgumentType.word())
                                .suggests(WarCommands::foes)
                                .executes(WarCommands::parley)))
                .then(Commands.m_82127_("accept") .executes(WarCommands::parleyAccept)
                        .then(Commands.m_82129_("foe", StringArgumentType.word())
                                .suggests(WarCommands::foes)
                                .executes(WarCommands::parleyAccept)))
                .then(Commands.m_82127_("decline").executes(WarCommands::parleyDecline)
                        .then(Commands.m_82129_("foe", StringArgumentType.word())
                                .suggests(WarCommands::foes)
                                .executes(WarCommands::parleyDecline)))
                // Rebellion from within the war tree: delegates to the diplomacy layer.
                .then(Commands.m_82127_("revolt")
                        .executes(WarCommands::rebelFromWar))
                .then(Commands.m_82127_("status") .executes(WarCommands::status)));

        // Council: votes on declaring war.
        realm.then(Commands.m_82127_("council")
                .then(Commands.m_82127_("accept") .executes(c -> councilVote(c, true)))
                .then(Commands.m_82127_("decline").executes(c -> councilVote(c, false)))
                .then(Commands.m_82127_("info")   .executes(WarCommands::councilInfo))
                .executes(WarCommands::councilInfo));

        // `/realm declare <target> <goal>` — top-level synonym for
        // `/realm war declare <target> <goal>`; goes through the same `declareWith` body.
        realm.then(Commands.m_82127_("declare")
                .then(Commands.m_82129_("realm", StringArgumentType.word())
                        .then(Commands.m_82129_("goal", StringArgumentType.word())
                                .executes(WarCommands::declare))));

        // `/realm surrender [foe]` — ends the war and grants the foe their goal. Two-step
        // confirm so a misclick can't surrender a realm; with several wars, name the foe.
        realm.then(Commands.m_82127_("surrender")
                .executes(WarCommands::surrender)
                .then(Commands.m_82129_("foe", StringArgumentType.word())
                        .suggests(WarCommands::foes)
                        .executes(WarCommands::surrender)));
    }

    /** `/realm war revolt` — delegates to the public rebel command of the diplomacy layer. */
    private static int rebelFromWar(CommandContext<CommandSourceStack> ctx) {
        return com.draroza.diplomacy.DiplomacyCommands.rebelPublic(ctx);
    }

    /** Dispatch landing for `/realm war declare <realm> <goal>`. */
    private static int declareGoal(CommandContext<CommandSourceStack> ctx, String goalName) {
        // The goal comes from the fixed literal in the tree, so WarGoal.parse always gets one of
        // the three known names on this route.
        return declareWith(ctx, StringArgumentType.getString(ctx, "realm"), goalName);
    }

    /** `/realm declare <realm> <goal>` */
    private static int declare(CommandContext<CommandSourceStack> ctx) {
        // Here the goal is free text, so an unknown word is rejected inside declareWith.
        return declareWith(ctx,
                StringArgumentType.getString(ctx, "realm"),
                StringArgumentType.getString(ctx, "goal"));
    }

    /**
     * Pay the indemnity a humbled realm owes to the realm that humbled it. The price in gold
     * grows with the tier of the capital; it is taken from the monarch and owed to the
     * victor's monarch, and the realm is humbled no longer.
     */
    private static int indemnity(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm r = st.realmOf(p.m_20148_());
        if (r == null) return fail(src, "You are not in a realm.");
        if (!Realms.isMonarch(r, p.m_20148_())) return fail(src, "Only the crown may treat for terms.");
        long now = System.currentTimeMillis();
        // A humbledUntilMs of 0 (never humbled, or already cleared) is always <= now, so it reads
        // as "owes nothing", the same as a humbling that has run out.
        if (r.humbledUntilMs <= now) return fail(src, "\u00a7e" + r.displayName + "\u00a7c owes no indemnity.");
        Realm victor = st.realm(r.humbledBy);
        java.util.UUID payee = victor == null ? null : victor.monarchUuid;
        // payee is null both when the humbling realm is gone and when it stands without a monarch.
        // Either way the humbling is cleared for free.
        if (payee == null) {
            // The humbler no longer stands as a realm. The indemnity has no one to be paid
            // to -- release the realm from the humbling rather than leaving a debt no one
            // can collect.
            String was = r.humbledBy;
            // Both fields are cleared together so the realm reads as not humbled by every check,
            // and no stale humbledBy is left behind.
            r.humbledUntilMs = 0; r.humbledBy = "";
            st.m_77762_();
            com.draroza.realm.Chronicle.write(st, "rise", r.id,
                    r.displayName + " owes its indemnity to a realm that no longer stands. The humbling lapses.");
            ok(src, "§6The realm that humbled you no longer stands§7 (" + was + ")§6. There is no one to pay — the humbling lapses.");
            return 1;
        }
        // The gold price is base plus per-tier times the capital's tier index, e.g. a base of 10,
        // 5 per tier and capIndex 2 gives 20 gold before Coins.valueOf. A realm with no capital is
        // priced as tier "none".
        int price = com.draroza.trade.Coins.valueOf(
                DrarozaConfig.INDEMNITY_GOLD
                        + DrarozaConfig.INDEMNITY_TIER_GOLD
                        * com.draroza.realm.RealmTier.capIndex(r.capital == null ? "none" : r.capital.tier),
                "gold");
        // If the coins cannot be taken, nothing has been changed yet, so the humbling stands as
        // before.
        if (!com.draroza.trade.Coins.take(p, price)) {
            return fail(src, "The indemnity is §f" + com.draroza.trade.Coins.format(price) + "§c and you do not have it.");
        }
        // The humbling is cleared only after payment succeeds. was must be read before humbledBy
        // is blanked, because it names the victor in the chronicle and broadcast.
        r.humbledUntilMs = 0L;
        String was = r.humbledBy;
        r.humbledBy = "";
        // The payment is owed to the victor's monarch by uuid, not handed to a player object.
        com.draroza.trade.Coins.owe(src.m_81377_(), st, payee, price);
        // Coin cue for the paying ruler and for the victor.
        com.draroza.sound.Cues.play(p, com.draroza.sound.Cues.Cue.COIN);
        com.draroza.sound.Cues.toUuids(com.draroza.sound.Cues.Cue.COIN, payee);
        st.m_77762_();
        com.draroza.realm.Chronicle.proclaim(st, "oath", r.id, was,
                r.displayName + " paid its indemnity to "
                        + (victor != null ? victor.displayName : was) + " and stands unbowed.");
        broadcast(src, "§6\u269C §e" + r.displayName + "§6 has paid its indemnity to §e"
                + (victor != null ? victor.displayName : was) + "§6 and is humbled no longer.");
        return 1;
    }

    /** Shared body of {@code /realm war declare} and {@code /realm declare}. */
    private static int declareWith(CommandContext<CommandSourceStack> ctx,
                                   String targetName, String goalName) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm attacker = st.realmOf(p.m_20148_());
        if (attacker == null) return fail(src, "You are not in a realm.");
        if (!Realms.can(attacker, p.m_20148_(), "declare_war")) {
            return fail(src, "You lack the §fdeclare_war§c power.");
        }
        Realm defender = Realms.byName(st, targetName);
        if (defender == null) return fail(src, "No such realm.");
        WarGoal goal = WarGoal.parse(goalName);
        if (goal == null) return fail(src, "Goal must be §fsubjugate§c, §fhumiliate§c or §fconquest§c.");
        long nowMs = System.currentTimeMillis();
        // The writ is keyed by the lower-cased enum name, e.g. CONQUEST gives "conquest". The same
        // string goes to hasWrit, summon and the council message, so all three must use this form.
        String canon = goal.name().toLowerCase(java.util.Locale.ROOT);

        // Without a writ for this war: a council that recently refused bars a new
        // summons until the bar runs out.
        if (!Council.hasWrit(attacker, defender.id, canon, nowMs)) {
            long bar = Council.barredMinutes(attacker, nowMs);
            if (bar > 0) {
                return fail(src, "Your council refused this war. It will not be recalled for §f"
                        + bar + "§c more minute(s).");
            }
        }

        // Consent: a realm with a council needs a live writ for this war. Without one, summon
        // the council and stop -- no war is declared, so no bond is posted and no writ consumed.
        if (Council.hasCouncil(attacker) && !Council.hasWrit(attacker, defender.id, canon, nowMs)) {
            // A war that would be refused anyway is rejected before the council is summoned.
            String illegal = Wars.refuse(st, attacker, defender, goal, nowMs);
            // Wars.refuse returns a message when the war would be illegal. It is checked before
            // the council is summoned so a council is never convened for a war that could not be
            // declared.
            if (illegal != null) return fail(src, illegal);
            String err = Council.summon(src.m_81377_(), st, attacker, defender, canon, nowMs);
            if (err != null) return fail(src, err);
            ok(src, "§6\u2696 You have summoned the council of §e" + attacker.displayName
                    + "§6 over a war of §f" + canon + "§6 upon §e" + defender.displayName
                    + "§6. Declare again once they have assented.");
            // Returns success even though no war exists yet. The player must run declare again
            // once the council has assented.
            return 1;
        }
        // The bond: taken from the declaring player up front, refunded if the declaration fails.
        int bond = com.draroza.trade.Coins.valueOf(DrarozaConfig.WAR_DECLARATION_BASE_GOLD, "gold");
        if (!com.draroza.trade.Coins.take(p, bond)) {
            return fail(src, "A declaration must be sealed with a bond of §f"
                    + com.draroza.trade.Coins.format(bond) + "§c, lodged with the herald. You do not have it.");
        }
        // This reads the clock afresh rather than reusing nowMs, so the declare time can be a
        // little later than the time the writ and the bar were checked against.
        Wars.DeclareResult res = Wars.declare(st, attacker, defender, goal, System.currentTimeMillis());
        if (res.error() != null) {
            // Refunded to the same player it was taken from, so a failed declaration leaves their
            // purse unchanged.
            com.draroza.trade.Coins.give(p, bond);   // refund the bond to the payer
            return fail(src, res.error());
        }
        // The bond and its payer are recorded only when a war object comes back. With no war
        // returned, the coins stay taken and are recorded on no war.
        if (res.war() != null) {
            res.war().bondValue = bond;
            res.war().bondPayer = p.m_20148_();
            st.m_77762_();
        }
        // Consume runs after every successful declaration, including for realms without a council.
        Council.consume(st, attacker);   // the writ is spent by the declaration it made possible
        ok(src, "§4§l\u2694 War declared! §e" + attacker.displayName + "§4 marches on §e"
                + defender.displayName + "§4 for §f" + goal.label()
                + "§4 — the campaign begins after a §f" + Wars.hours(DrarozaConfig.WAR_MUSTER_MS)
                + "§4 muster.");
        broadcast(src, "§4\u2694 §e" + attacker.displayName + "§4 has declared a war of §f"
                + goal.label() + "§4 upon §e" + defender.displayName + "§4!");
        return 1;
    }

    /** `/realm war info` / `status` — for every war the realm fights in: the score and how
     *  far it is from a verdict, the goal, the clock, field time, weariness, ground taken,
     *  and the ways of answering it. */
    private static int status(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm mine = st.realmOf(p.m_20148_());
        if (mine == null) return fail(src, "You are not in a realm.");
        long now = System.currentTimeMillis();
        boolean any = false;
        for (War w : st.wars.values()) {
            if ("ended".equals(w.state)) continue;
            // sideOf gives 0 for a realm with no part in the war, positive for the attacker's side
            // and negative for the defender's. Allies are counted on the side they joined.
            int side = Wars.sideOf(w, mine.id);
            if (side == 0) continue;
            boolean iAmAttacker = side > 0;
            // An ally is on a side without being either principal, so iAmAttacker also holds for
            // the attacker's allies.
            boolean ally = !mine.id.equals(w.attackerId) && !mine.id.equals(w.defenderId);
            any = true;
            Realm atk = st.realm(w.attackerId);
            Realm def = st.realm(w.defenderId);
            String an = atk != null ? atk.displayName : w.attackerId;
            String dn = def != null ? def.displayName : w.defenderId;
            ok(src, "");
            ok(src, (w.isMuster() ? "§6\u231B MUSTERING" : "§4§l\u2694 LIVE")
                    + "§r §e" + an + "§7 vs §e" + dn + " §7— a war of §f"
                    + w.goal.label() + (w.rebellion ? " §8(rebellion)" : "")
                    + (ally ? " §b(you fight as an ally of "
                            + (iAmAttacker ? an : dn) + ")" : ""));
            // the score, and how far it is from the line that decides it
            int margin = Wars.marginOf(w);
            // The score is kept from the attacker's side, so it is negated for defenders, e.g. a
            // score of -7 shows as +7 to the defender and its allies.
            int myScore = iAmAttacker ? w.score : -w.score;
            ok(src, "  §7score §f" + (myScore >= 0 ? "+" : "") + myScore
                    + "§7 for you, decided at §f" + margin + "§7 "
                    + bar(myScore, margin)
                    + (myScore >= margin ? " §a(enough)" : ""));
            // what THIS goal asks, in the player's terms
            if (iAmAttacker) ok(src, "  §7goal: " + goalLine(w));
            // the clock
            if (w.isMuster()) {
                ok(src, "  §7the muster ends in §f" + hence(w.musterEndMs - now));
            } else {
                ok(src, "  §7the campaign ends in §f" + hence(w.campaignEndMs - now)
                        + " §8(extensions used " + w.extensions + "/"
                        + DrarozaConfig.WAR_MAX_EXTENSIONS + ")");
            }
            // field presence: a side that alone reaches the proof time wins on default
            long myField = iAmAttacker ? w.attackMs : w.defenceMs;
            long theirField = iAmAttacker ? w.defenceMs : w.attackMs;
            ok(src, "  §7in the field: you §f" + mins(myField)
                    + "§7, them §f" + mins(theirField)
                    + " §8(a side that reaches "
                    + mins(DrarozaConfig.WAR_MUSTER_PROOF_MS) + " alone wins on default)");
            // weariness -- both sides past the truce line end the war in a truce
            int myEx = iAmAttacker ? w.atkExhaustion : w.defExhaustion;
            int theirEx = iAmAttacker ? w.defExhaustion : w.atkExhaustion;
            ok(src, "  §7weariness: you §f" + myEx + "%§7, them §f" + theirEx
                    + "% §8(both past " + DrarozaConfig.EXHAUSTION_TRUCE + "% ends it in a truce)");
            // the holdings line: capitals fallen, towns taken, contested ground
            StringBuilder ground = new StringBuilder();
            // atkTookCap means the attacker took the defender's capital, which is why the
            // defender's name is shown here.
            if (w.atkTookCap) ground.append("§c").append(dn).append("'s capital has fallen. ");
            if (w.defTookCap) ground.append("§c").append(an).append("'s capital has fallen. ");
            if (!w.seatsTaken.isEmpty())
                ground.append("§f").append(w.seatsTaken.size()).append("§7 town(s) taken. ");
            int myContest = iAmAttacker ? w.atkContestScore : w.defContestScore;
            if (myContest > 0)
                ground.append("§f").append(myContest).append("§7 from contested ground.");
            if (ground.length() > 0) ok(src, "  §7ground: " + ground);
            if (w.bondValue > 0)
                ok(src, "  §7a bond of §f" + w.bondValue + "§7 rides on this war");

            // Clickable actions for this war.
            p.m_213846_(com.draroza.core.Chat.row("  §8actions:",
                    com.draroza.core.Chat.button("terms", "/realm war parley terms",
                            "What this war has earned you to ask for",
                            com.draroza.core.Chat.INFO),
                    com.draroza.core.Chat.button("parley", "/realm war parley",
                            "Offer a white peace",
                            com.draroza.core.Chat.INFO),
                    com.draroza.core.Chat.fill("capitulate", "/realm war capitulate",
                            "Hand them the war goal. This cannot be undone.",
                            com.draroza.core.Chat.NO)));
            // a standing parley offer: either yours, awaiting an answer, or theirs, awaiting yours
            if (!w.parleyBy.isEmpty() && now < w.parleyUntilMs) {
                // An offer is shown only while parleyBy is set and its time has not run out. An
                // expired offer is silently left out.
                Realm by = st.realm(w.parleyBy);
                if (mine.id.equals(w.parleyBy)) {
                    ok(src, "  §7Your terms are on the table, awaiting their answer.");
                } else {
                    p.m_213846_(com.draroza.core.Chat.row(
                            "  §e\u2691 " + (by != null ? by.displayName : w.parleyBy)
                                    + " has offered "
                                    + (w.parleyTerms == null ? "a white peace"
                                            : "§f" + w.parleyTerms.describe()) + "§7:",
                            com.draroza.core.Chat.button("accept", "/realm war accept " + w.parleyBy,
                                    "End the war on these terms", com.draroza.core.Chat.YES),
                            com.draroza.core.Chat.button("decline", "/realm war decline " + w.parleyBy,
                                    "Refuse, and fight on", com.draroza.core.Chat.NO)));
                }
            }
        }
        if (!any) ok(src, "§7Your realm is at peace.");
        return 1;
    }

    /** What this war asks for, and whether you have earned it. */
    private static String goalLine(War w) {
        // The switch covers every WarGoal, so adding a goal will not compile until it has a line
        // here.
        boolean earned = Wars.goalEarned(w);
        String ask = switch (w.goal) {
            case SUBJUGATE -> "take their capital";
            case HUMILIATE -> "nothing but the beating";
            case CONQUEST -> "take a town, or hold contested ground";
        };
        return earned ? "§a" + ask + " §a\u2713"
                : "§c" + ask + " §8— win on points without it and this ends in a humbling instead";
    }

    /** A ten-pip track of how far {@code have} is toward {@code need}. */
    private static String bar(int have, int need) {
        // Guards the division below. A zero or negative margin shows no bar at all.
        if (need <= 0) return "";
        // Pips are clamped to 0 to 10, e.g. have 7, need 20 gives 70 / 20 = 3 pips. Any have at or
        // above need fills all ten.
        int pips = Math.max(0, Math.min(10, have * 10 / need));
        return "§8[§a" + "|".repeat(pips) + "§8" + ".".repeat(10 - pips) + "§8]";
    }

    private static String hence(long ms) {
        // Any zero or past time prints "moments". Seconds are dropped, e.g. 7,530,000 ms is 125
        // minutes and prints "2h 5m".
        if (ms <= 0) return "moments";
        long m = ms / 60_000L;
        if (m < 60) return m + "m";
        return (m / 60) + "h " + (m % 60) + "m";
    }

    /**
     * Negative durations print as 0m, and seconds are truncated.
     */
    private static String mins(long ms) { return Math.max(0, ms / 60_000L) + "m"; }

    /** Pending surrender confirmations: player uuid → expiry (ms). A player must confirm within
     *  {@link #CONFIRM_WINDOW_MS}; a stale/absent entry re-prompts instead of surrendering. */
    private static final java.util.Map<java.util.UUID, Long> PENDING =
            new java.util.HashMap<>();
    /** The foe each pending confirm was armed against: player uuid → foe realm id. */
    private static final java.util.Map<java.util.UUID, String> PENDING_FOE =
            new java.util.HashMap<>();
    /**
     * Keep this value in step with the "20s" written into the confirm prompt.
     */
    private static final long CONFIRM_WINDOW_MS = 20_000L;   // 20s to type the second confirm

    /**
     * `/realm surrender [foe]` — two-step: the first call arms a confirm and warns that the
     * foe is granted its war goal; the second call, by the same player within the window,
     * surrenders the war. A realm in several wars must name which foe.
     */
    private static int surrender(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm mine = st.realmOf(p.m_20148_());
        if (mine == null) return fail(src, "You are not in a realm.");
        if (!Realms.isMonarch(mine, p.m_20148_())) return fail(src, "Only the monarch may surrender.");
        String[] why = new String[1];
        War chosen = warFor(ctx, st, mine, false, why);
        if (chosen == null) return fail(src, why[0]);
        // The loop only finds chosen again. The closing "not in an active war" failure is reached
        // only if chosen is not among st.wars values.
        for (War w : st.wars.values()) {
            if (w != chosen) continue;
            long now = System.currentTimeMillis();
            // PENDING is keyed by player; PENDING_FOE holds the foe the confirm was armed against,
            // so a call naming another foe within the window prompts again instead.
            Long armed = PENDING.get(p.m_20148_());
            String foeId = mine.id.equals(w.attackerId) ? w.defenderId : w.attackerId;
            // The window is inclusive: a second call at exactly the expiry still surrenders. An
            // expired entry falls through and re-arms, so a late second call only prompts again.
            if (armed != null && now <= armed && foeId.equals(PENDING_FOE.get(p.m_20148_()))) {
                // The entry is removed before surrendering, so a third call starts a fresh confirm
                // rather than surrendering again.
                PENDING.remove(p.m_20148_());
                PENDING_FOE.remove(p.m_20148_());
                Wars.surrender(st, w, mine.id, now);
                ok(src, "§7Your realm has surrendered. The war is ended.");
                return 1;
            }
            // The first call, or a call after the window has passed, arms the confirm for
            // CONFIRM_WINDOW_MS from now.
            PENDING.put(p.m_20148_(), now + CONFIRM_WINDOW_MS);
            PENDING_FOE.put(p.m_20148_(), foeId);
            Realm foe = st.realm(foeId);
            ok(src, "§4§lCAPITULATE?§r §cThis ends the war and grants §e"
                    + (foe != null ? foe.displayName : "the enemy") + "§c their goal of §f"
                    + w.goal.label() + "§c. It cannot be undone.");
            // Both /realm surrender and /realm war capitulate land here and share the same PENDING
            // entry, so confirming works from either route whatever this text names.
            ok(src, "§7Type §f/realm war capitulate§7 again within §f20s§7 to confirm. §8(If you meant to yield yourself in a fight, that is §f/surrender§8.)");
            return 1;
        }
        return fail(src, "Your realm is not in an active war.");
    }

    /** `/realm war summon <realm>` — asks another realm to join your realm's war. */
    private static int summon(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm mine = st.realmOf(p.m_20148_());
        if (mine == null) return fail(src, "You are not in a realm.");
        if (!Realms.can(mine, p.m_20148_(), "declare_war")) {
            return fail(src, "You lack the §fdeclare_war§c power.");
        }
        Realm ally = Realms.byName(st, StringArgumentType.getString(ctx, "realm"));
        if (ally == null) return fail(src, "No such realm.");
        // Prefers Wars.activeFor. Otherwise it takes the first non-ended war where the realm is a
        // principal, in the map's iteration order.
        War w = Wars.activeFor(st, mine.id);
        if (w == null) {
            for (War cand : st.wars.values())
                if (!"ended".equals(cand.state) && Wars.isPrincipal(cand, mine.id)) { w = cand; break; }
        }
        if (w == null) return fail(src, "Your realm is not at war.");
        String err = Wars.summon(st, w, mine, ally, System.currentTimeMillis());
        if (err != null) return fail(src, err);
        broadcast(src, "§6\u2691 §e" + mine.displayName + "§6 calls §e" + ally.displayName
                + "§6 to arms — they may §f/realm war join§6 or §f/realm war refuse§6.");
        // A summoned vassal or liege is told what an open refusal would cost.
        String stakes = mine.id.equals(ally.liege)
                ? "§cYour liege summons you. An open refusal is felony — it would leave your realm open to conquest."
                : ally.id.equals(mine.liege)
                    ? "§cYour vassal calls on you for protection. Refuse openly and the bond is dissolved."
                    : null;
        // Stakes are set only when one realm is the other's liege. Unrelated realms get the
        // broadcast and no private warning.
        if (stakes != null) {
            for (java.util.UUID u : ally.members.keySet()) {
                // Members who are offline come back null and are skipped, so they never receive
                // the warning.
                ServerPlayer m = src.m_81377_().m_6846_().m_11259_(u);
                if (m != null) m.m_213846_(Component.m_237113_(stakes));
            }
        }
        return 1;
    }

    private static int answer(CommandContext<CommandSourceStack> ctx, boolean join) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm mine = st.realmOf(p.m_20148_());
        if (mine == null) return fail(src, "You are not in a realm.");
        if (!Realms.isMonarch(mine, p.m_20148_()))
            return fail(src, "Only the monarch may answer a call to arms.");
        String err = Wars.answer(st, mine, join, System.currentTimeMillis());
        if (err != null) return fail(src, err);
        if (join) broadcast(src, "§6\u2694 §e" + mine.displayName + "§6 answers the call and marches to war!");
        else ok(src, "§cYou refuse the call. The pact is broken and your realm is branded an oathbreaker.");
        return 1;
    }

    // --------------------------------------------------------- peace terms

    /** {@code /realm war parley [foe]} -- propose a white peace. */
    private static int parley(CommandContext<CommandSourceStack> ctx) { return treat(ctx, "propose"); }

    /** {@code /realm war parley terms} -- the vocabulary of terms and what this war has
     *  earned you toward them. */
    private static int parleyVocabulary(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm mine = st.realmOf(p.m_20148_());
        if (mine == null) return fail(src, "You are not in a realm.");
        String[] why = new String[1];
        War w = warFor(ctx, st, mine, false, why);
        if (w == null) return fail(src, why[0]);
        // The dominance value is shown as a whole percent, e.g. 0.634 prints 63.
        int have = PeaceTerms.budget(w, mine.id);
        ok(src, "§6\u2691 This war has earned you §f" + have + "§6 to ask with"
                + " §8(dominance " + Math.round(PeaceTerms.dominance(w, mine.id) * 100) + "%)");
        for (String line : PeaceTerms.vocabulary()) ok(src, "  " + line);
        ok(src, "§8/realm war parley cede <n> | hostage <player> | fealty | release");
        return 1;
    }

    private static int parleyCede(CommandContext<CommandSourceStack> ctx) {
        PeaceTerms.Offer o = new PeaceTerms.Offer();
        o.term = PeaceTerms.Term.CEDE;
        // The argument bounds keep amount within 1 to 64 chunks.
        o.amount = IntegerArgumentType.getInteger(ctx, "chunks");
        return offer(ctx, o);
    }

    /** Ask for a hostage: the named player must belong to the realm you are fighting. */
    private static int parleyHostage(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer target;
        // Any failure to resolve the player, from a bad selector to no match, is reported as one
        // message.
        try { target = EntityArgument.m_91474_(ctx, "player"); }
        catch (Exception e) { return fail(src, "No such player."); }
        // The hostage is resolved before the caller is checked to be a player, so a bad target is
        // reported first.
        RealmState st = RealmState.get(src.m_81377_());
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        Realm mine = st.realmOf(p.m_20148_());
        if (mine == null) return fail(src, "You are not in a realm.");
        String[] why = new String[1];
        War w = warFor(ctx, st, mine, false, why);
        if (w == null) return fail(src, why[0]);
        String foeId = mine.id.equals(w.attackerId) ? w.defenderId : w.attackerId;
        // playerRealm has no entry for a target outside any realm. equals(null) is then false, so
        // such a target is refused the same way as a member of a third realm.
        if (!foeId.equals(st.playerRealm.get(target.m_20148_())))
            return fail(src, "A hostage is taken from the house you are fighting.");
        PeaceTerms.Offer o = new PeaceTerms.Offer();
        o.term = PeaceTerms.Term.HOSTAGE;
        o.hostage = target.m_20148_();
        // The name is captured when the offer is made, so the offer still describes the hostage if
        // they later rename or go offline.
        o.hostageName = target.m_36316_().getName();
        return offer(ctx, o);
    }

    private static int parleyFlat(CommandContext<CommandSourceStack> ctx, PeaceTerms.Term t) {
        PeaceTerms.Offer o = new PeaceTerms.Offer();
        o.term = t;
        return offer(ctx, o);
    }

    /** Lay a term upon the table. Paying it is NOT automatic; the other side still
     *  accepts. */
    private static int offer(CommandContext<CommandSourceStack> ctx,
                             PeaceTerms.Offer incoming) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm mine = st.realmOf(p.m_20148_());
        if (mine == null) return fail(src, "You are not in a realm.");
        if (!Realms.isMonarch(mine, p.m_20148_()))
            return fail(src, "Only the monarch may treat for peace.");
        String[] why = new String[1];
        War w = warFor(ctx, st, mine, false, why);
        if (w == null) return fail(src, why[0]);
        String err = Wars.proposeParley(st, w, mine.id, System.currentTimeMillis(), incoming);
        if (err != null) return fail(src, err);
        // The foe is whichever principal this realm is not. Allies of the foe are not told.
        Realm foe = st.realm(mine.id.equals(w.attackerId) ? w.defenderId : w.attackerId);
        ok(src, "§6\u2691 Terms sent: §f" + incoming.describe() + "§6.");
        if (foe != null) tellRealm(src, foe,
                com.draroza.core.Chat.row("§6\u2691 §e" + mine.displayName
                        + "§6 offers peace, and asks §f" + incoming.describe() + "§6.",
                        com.draroza.core.Chat.button("accept", "/realm war accept " + mine.id,
                                "End the war on these terms", com.draroza.core.Chat.YES),
                        com.draroza.core.Chat.button("decline", "/realm war decline " + mine.id,
                                "Refuse, and fight on", com.draroza.core.Chat.NO)));
        return 1;
    }

    private static void tellRealm(CommandSourceStack src, Realm r, String msg) {
        tellRealm(src, r, Component.m_237113_(msg));
    }

    private static void tellRealm(CommandSourceStack src, Realm r, Component msg) {  // overload accepting a Component
        // With no server or no realm nothing is sent.
        if (src.m_81377_() == null || r == null) return;
        for (java.util.UUID u : r.members.keySet()) {
            ServerPlayer q = src.m_81377_().m_6846_().m_11259_(u);
            if (q != null) q.m_213846_(msg);
        }
    }

    /** `/realm war accept [foe]` -- accept the foe's standing offer. With several wars and no
     *  foe named, the war is found only if exactly one of them holds an offer from the foe. */
    private static int parleyAccept(CommandContext<CommandSourceStack> ctx) { return treat(ctx, "accept"); }

    /** `/realm war decline [foe]` -- decline the foe's standing offer. Same disambiguation
     *  as parleyAccept. */
    private static int parleyDecline(CommandContext<CommandSourceStack> ctx) { return treat(ctx, "decline"); }

    /** Shared dispatcher for propose, accept and decline. The optional <foe> argument
     *  picks which of the realm's active wars to act on. */
    private static int treat(CommandContext<CommandSourceStack> ctx, String what) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm mine = st.realmOf(p.m_20148_());
        if (mine == null) return fail(src, "You are not in a realm.");
        if (!Realms.isMonarch(mine, p.m_20148_()))
            return fail(src, "Only the monarch may treat for peace.");
        String[] why = new String[1];
        // Only accept and decline may use the "exactly one offer" shorthand in warFor. Propose
        // always needs a unique war or a named foe.
        boolean answering = !"propose".equals(what);
        War w = warFor(ctx, st, mine, answering, why);
        if (w == null) return fail(src, why[0]);
        long now = System.currentTimeMillis();
        String err;
        // Any value other than accept or decline is treated as propose.
        switch (what) {
            case "accept":
                err = Wars.acceptParley(st, w, mine.id, now);
                if (err == null) broadcast(src, "§a☮ Peace between §e"
                        + name(st, w.attackerId) + "§a and §e" + name(st, w.defenderId)
                        + "§a. The war is over.");
                break;
            case "decline":
                err = Wars.declineParley(st, w, mine.id);
                if (err == null) ok(src, "§7You reject their terms. The war goes on.");
                break;
            default: // "propose"
                // Called without an Offer, which is the white-peace path. offer() passes its terms
                // through the other overload.
                err = Wars.proposeParley(st, w, mine.id, now);
                if (err == null) broadcast(src, "§e⚑ " + mine.displayName
                        + "§6 offers terms of peace — the other crown may §f/realm war accept "
                        + mine.id + "§6.");
        }
        return err == null ? 1 : fail(src, err);
    }

    // --------------------------------------------------------------- council
    private static int councilVote(CommandContext<CommandSourceStack> ctx, boolean aye) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm r = st.realmOf(p.m_20148_());
        if (r == null) return fail(src, "You are not in a realm.");
        // Who may vote is left entirely to Council.vote. No monarch or power check is made here.
        String err = Council.vote(src.m_81377_(), st, r, p, aye);
        return err == null ? 1 : fail(src, err);
    }

    private static int councilInfo(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm r = st.realmOf(p.m_20148_());
        if (r == null) return fail(src, "You are not in a realm.");
        for (String line : Council.standing(st, r, System.currentTimeMillis())) ok(src, line);
        return 1;
    }

    // ---------------------------------------------------------------- helpers
    private static String name(RealmState st, String id) {
        // Falls back to the raw id when the realm no longer exists.
        Realm r = st.realm(id); return r == null ? id : r.displayName;
    }

    /** Resolve which war a command should act on. Disambiguates several wars via the
     *  optional <foe> argument; refuses (with a list of foes) when the realm is principal
     *  in two or more wars. {@code answering=true} additionally honours the case where
     *  exactly one war has a parley offered by the other side and no foe is named. */
    private static War warFor(CommandContext<CommandSourceStack> ctx,
                              RealmState st, Realm mine, boolean answering, String[] why) {
        String foeName = null;
        // CommandContext.getString throws IllegalArgumentException when the route has no foe
        // argument. That is how a missing foe is told apart from a named one.
        try { foeName = StringArgumentType.getString(ctx, "foe"); }
        catch (IllegalArgumentException ignored) { /* no foe arg on this route */ }
        java.util.List<War> mineWars = new java.util.ArrayList<>();
        // Only wars where this realm is a principal count. Wars it fights as an ally are never
        // picked, listed or suggested.
        for (War w : st.wars.values())
            if (w.isActive() && Wars.isPrincipal(w, mine.id)) mineWars.add(w);
        // explicit foe name -- the war in which the foe is a principal
        if (foeName != null) {
            Realm foe = Realms.byName(st, foeName);
            if (foe == null) { why[0] = "No such realm."; return null; }
            for (War w : mineWars) {
                // Returns the first war in which the named realm is either principal.
                String otherId = foe.id.equals(w.attackerId) ? w.attackerId
                        : foe.id.equals(w.defenderId) ? w.defenderId : null;
                if (otherId != null) return w;
            }
            why[0] = "Your realm is not at war with §e" + foe.displayName + "§c.";
            return null;
        }
        // Unique war -- act on it.
        if (mineWars.isEmpty()) { why[0] = "Your realm is not in an active campaign."; return null; }
        // With a single war, any foe argument has already been handled above, so this path is
        // taken only when no foe is named.
        if (mineWars.size() == 1) return mineWars.get(0);
        // No-foe shorthand for `accept`/`decline`: exactly one war carries an offer from
        // the other side.
        if (answering) {
            // Counts wars whose pending offer came from the other side. Offers this realm made
            // itself are ignored.
            War offered = null; int n = 0;
            for (War w : mineWars)
                if (!w.parleyBy.isEmpty() && !w.parleyBy.equals(mine.id)) { offered = w; n++; }
            // Zero such offers, or two or more, fall through to the refusal listing every foe.
            if (n == 1) return offered;
        }
        // Multiple wars and no way to pick one: refuse and list the foes.
        java.util.List<String> names = new java.util.ArrayList<>();
        for (War w : mineWars) {
            String otherId = mine.id.equals(w.attackerId) ? w.defenderId : w.attackerId;
            names.add(name(st, otherId));
        }
        why[0] = "You are at war with §e" + String.join("§c and §e", names)
                + "§c — name which: add the realm to the command.";
        return null;
    }

    /** Tab-completion for the optional {@code <foe>} argument: the ids of the foes in every
     *  active war where the player's realm is a principal. Empty when there is none. */
    private static CompletableFuture<Suggestions> foes(CommandContext<CommandSourceStack> ctx,
                                                       SuggestionsBuilder b) {
        java.util.List<String> out = new java.util.ArrayList<>();
        ServerPlayer p = player(ctx.getSource());
        if (p != null) {
            RealmState st = RealmState.get(ctx.getSource().m_81377_());
            Realm mine = st.realmOf(p.m_20148_());
            if (mine != null) for (War w : st.wars.values())
                if (w.isActive() && Wars.isPrincipal(w, mine.id))
                    out.add(mine.id.equals(w.attackerId) ? w.defenderId : w.attackerId);
        }
        // Suggestions are realm ids, and a realm can appear once per war it fights against this
        // realm.
        return SharedSuggestionProvider.m_82970_(out, b);
    }

    private static ServerPlayer player(CommandSourceStack src) {
        // A source that is not a player, such as the console, throws here, and every command
        // treats the null as "Players only."
        try { return src.m_81375_(); } catch (Exception e) { return null; }
    }

    private static void ok(CommandSourceStack src, String msg) {
        src.m_288197_(() -> Component.m_237113_(msg), false);
    }

    private static int fail(CommandSourceStack src, String msg) {
        // Returning 0 tells the dispatcher the command did not succeed. Callers pass this straight
        // back as their result.
        src.m_81352_(Component.m_237113_(msg));
        return 0;
    }

    private static void broadcast(CommandSourceStack src, String msg) {
        // Goes to every online player, not just the realms involved.
        for (ServerPlayer sp : src.m_81377_().m_6846_().m_11314_())
            sp.m_213846_(Component.m_237113_(msg));
    }
}
