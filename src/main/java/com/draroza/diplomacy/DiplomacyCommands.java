/*
 * Builds the diplomacy branches of the /realm command tree and carries out each one. contribute
 * hangs every subcommand on a builder passed in by the caller. Each handler finds the calling
 * player and their realm and checks either the diplomacy power or the monarch role. It then hands
 * the actual change to Diplomacy, Terms, Covenant or Wars and reports the result to the caller, to
 * the other realm's online members or to the whole server. Handlers return 1 on success and 0
 * through fail, which also sends the error text. The only state held here is the HEARD map, which
 * limits repeat announcements for a realm pair to one per day.
 */
package com.draroza.diplomacy;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.draroza.core.Chat;
import com.draroza.core.News;
import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;
import com.draroza.realm.Chronicle;
import com.draroza.realm.Realm;
import com.draroza.realm.Realms;
import com.draroza.sound.Cues;
import com.draroza.war.Wars;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/**
 * The diplomacy verbs added to the {@code /realm} command tree: terms, fealty, land trust, alliances,
 * covenants and rebellion.
 */
public final class DiplomacyCommands {

    private DiplomacyCommands() {
    }

    /**
     * Adds every diplomacy subcommand to the given /realm builder, so it must run while that
     * builder is still being assembled. Several handlers are reached by more than one path: the
     * land, fealty and ally groups each have top-level aliases further down. The parser checks
     * gold amounts against 1..4096 before any handler runs, so Terms never sees zero or a negative
     * number. In the terms group, a bare accept or decline passes an empty kind, and Terms decides
     * how to read that. Adding "release" or "claim" names FREEDOM or DEBT explicitly.
     */
    public static void contribute(LiteralArgumentBuilder<CommandSourceStack> realm) {
        // /realm terms — the crown offers gold for freedom, or offers another realm its claim over a
        // debtor; the other crown accepts or declines, optionally naming which kind it answers.
        realm.then(Commands.m_82127_("terms")
                .then(Commands.m_82127_("offer")
                        .then(Commands.m_82129_("gold", IntegerArgumentType.integer(1, 4096))
                                .executes(DiplomacyCommands::termsOfferFreedom))
                        .then(Commands.m_82129_("realm", StringArgumentType.word())
                                .then(Commands.m_82129_("debtor", StringArgumentType.word())
                                        .then(Commands.m_82129_("gold", IntegerArgumentType.integer(1, 4096))
                                                .executes(DiplomacyCommands::termsOfferDebt)))))
                .then(Commands.m_82127_("accept")
                        .executes(c -> DiplomacyCommands.termsAnswer(c, true, ""))
                        .then(Commands.m_82127_("release").executes(c -> DiplomacyCommands.termsAnswer(c, true, Terms.FREEDOM)))
                        .then(Commands.m_82127_("claim").executes(c -> DiplomacyCommands.termsAnswer(c, true, Terms.DEBT))))
                .then(Commands.m_82127_("decline")
                        .executes(c -> DiplomacyCommands.termsAnswer(c, false, ""))
                        .then(Commands.m_82127_("release").executes(c -> DiplomacyCommands.termsAnswer(c, false, Terms.FREEDOM)))
                        .then(Commands.m_82127_("claim").executes(c -> DiplomacyCommands.termsAnswer(c, false, Terms.DEBT))))
                .then(Commands.m_82127_("info").executes(DiplomacyCommands::termsInfo))
                .executes(DiplomacyCommands::termsInfo));

        // /realm fealty — vassalage: swear to a liege, demand fealty of another realm, answer an
        // offer, renounce your liege, release a vassal, or list the bonds.
        realm.then(Commands.m_82127_("fealty")
                .then(Commands.m_82127_("swear")
                        .then(Commands.m_82129_("realm", StringArgumentType.word())
                                .executes(DiplomacyCommands::submit)))
                .then(Commands.m_82127_("demand")
                        .then(Commands.m_82129_("realm", StringArgumentType.word())
                                .executes(DiplomacyCommands::vassalize)))
                .then(Commands.m_82127_("accept")
                        .then(Commands.m_82129_("realm", StringArgumentType.word())
                                .executes(DiplomacyCommands::accept)))
                .then(Commands.m_82127_("decline")
                        .then(Commands.m_82129_("realm", StringArgumentType.word())
                                .executes(DiplomacyCommands::decline)))
                .then(Commands.m_82127_("renounce").executes(DiplomacyCommands::renounce))
                .then(Commands.m_82127_("release")
                        .then(Commands.m_82129_("realm", StringArgumentType.word())
                                .executes(DiplomacyCommands::release)))
                .then(Commands.m_82127_("list").executes(DiplomacyCommands::fealtyList)));

        // /realm land — grant or revoke another realm's right to build on your land.
        realm.then(Commands.m_82127_("land")
                .then(Commands.m_82127_("charter")
                        .then(Commands.m_82129_("realm", StringArgumentType.word())
                                .executes(c -> trust(c, true))))
                .then(Commands.m_82127_("revoke")
                        .then(Commands.m_82129_("realm", StringArgumentType.word())
                                .executes(c -> trust(c, false)))));

        // /realm ally — an alliance seals once both realms have offered; breaking a sealed one
        // imposes a truce between them.
        realm.then(Commands.m_82127_("ally")
                .then(Commands.m_82127_("offer")
                        .then(Commands.m_82129_("realm", StringArgumentType.word())
                                .executes(c -> ally(c, true))))
                .then(Commands.m_82127_("decline")
                        .then(Commands.m_82129_("realm", StringArgumentType.word())
                                .executes(DiplomacyCommands::allyDecline)))
                .then(Commands.m_82127_("break")
                        .then(Commands.m_82129_("realm", StringArgumentType.word())
                                .executes(c -> ally(c, false))))
                .then(Commands.m_82127_("list").executes(DiplomacyCommands::allyList)));

        // /realm covenant — a named league of realms:
        //   found <name>        the monarch founds a covenant
        //   summon <realm>      invite a realm into your covenant
        //   accept|decline <n>  answer an invitation
        //   banish <realm>      cast a member out
        //   renounce            leave your covenant
        //   dissolve            the monarch ends the covenant
        //   info | list         show your covenant, or all covenants
        realm.then(Commands.m_82127_("covenant")
                .then(Commands.m_82127_("found")
                        .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                .executes(DiplomacyCommands::covenantFound)))
                .then(Commands.m_82127_("summon")
                        .then(Commands.m_82129_("realm", StringArgumentType.word())
                                .executes(DiplomacyCommands::covenantSummon)))
                .then(Commands.m_82127_("accept")
                        .then(Commands.m_82129_("covenant", StringArgumentType.greedyString())
                                .executes(c -> DiplomacyCommands.covenantAnswer(c, true))))
                .then(Commands.m_82127_("decline")
                        .then(Commands.m_82129_("covenant", StringArgumentType.greedyString())
                                .executes(c -> DiplomacyCommands.covenantAnswer(c, false))))
                .then(Commands.m_82127_("banish")
                        .then(Commands.m_82129_("realm", StringArgumentType.word())
                                .executes(DiplomacyCommands::covenantBanish)))
                .then(Commands.m_82127_("renounce").executes(DiplomacyCommands::covenantRenounce))
                .then(Commands.m_82127_("dissolve").executes(DiplomacyCommands::covenantDissolve))
                .then(Commands.m_82127_("info").executes(DiplomacyCommands::covenantInfo))
                .then(Commands.m_82127_("list").executes(DiplomacyCommands::covenantList)));

        // Top-level aliases for the same handlers.
        realm.then(Commands.m_82127_("trust")
                .then(Commands.m_82129_("realm", StringArgumentType.word()).executes(c -> trust(c, true))));
        // untrust, unally, submit, vassalize, vassal accept/decline, renounce and release below
        // each reuse the handler of their grouped form. Changing a handler therefore changes both
        // spellings of the command.
        realm.then(Commands.m_82127_("untrust")
                .then(Commands.m_82129_("realm", StringArgumentType.word()).executes(c -> trust(c, false))));
        realm.then(Commands.m_82127_("unally")
                .then(Commands.m_82129_("realm", StringArgumentType.word()).executes(c -> ally(c, false))));
        realm.then(Commands.m_82127_("submit")
                .then(Commands.m_82129_("realm", StringArgumentType.word()).executes(DiplomacyCommands::submit)));
        realm.then(Commands.m_82127_("vassalize")
                .then(Commands.m_82129_("realm", StringArgumentType.word()).executes(DiplomacyCommands::vassalize)));
        realm.then(Commands.m_82127_("vassal")
                .then(Commands.m_82127_("accept")
                        .then(Commands.m_82129_("realm", StringArgumentType.word()).executes(DiplomacyCommands::accept)))
                .then(Commands.m_82127_("decline")
                        .then(Commands.m_82129_("realm", StringArgumentType.word()).executes(DiplomacyCommands::decline))));
        realm.then(Commands.m_82127_("renounce").executes(DiplomacyCommands::renounce));
        realm.then(Commands.m_82127_("release")
                .then(Commands.m_82129_("realm", StringArgumentType.word()).executes(DiplomacyCommands::release)));

        // A realm breaks away from its liege — rebellion
        realm.then(Commands.m_82127_("rebel").executes(DiplomacyCommands::rebel));
    }

    // When each realm pair was last announced for a kind of bond; announcements repeat at most once a day.
    private static final Map<String, Long> HEARD = new HashMap<>();
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long HEARD_MS = 86_400_000L;

    /**
     * Returns true and records the current time when this kind of bond has not been announced for
     * this pair within HEARD_MS. Otherwise it returns false and leaves the stored time untouched,
     * so the window counts from the first announcement and not the latest attempt. The pair's ids
     * are put in string order, so either realm calling gives the same key. For example, kind
     * "trust" with ids "south" and "north" gives "trust|north|south" both ways. The map is a
     * static field, so it is shared across all commands and worlds served by this class.
     */
    private static boolean firstToday(String kind, Realm a, Realm b) {
        String x = a.id, y = b.id;
        String key = kind + "|" + (x.compareTo(y) < 0 ? x + "|" + y : y + "|" + x);
        long now = System.currentTimeMillis();
        Long last = HEARD.get(key);
        if (last != null && now - last < HEARD_MS) return false;
        HEARD.put(key, now);
        return true;
    }

    /**
     * Grants (on=true) or revokes land-building trust from the caller's realm to the named realm,
     * which needs the diplomacy power. Diplomacy.trust and untrust return whether anything
     * changed. A repeat grant or a revoke of trust that was never given ends in fail and returns
     * 0. Only a fresh grant can trigger the daily chronicle line; a revoke is reported to the
     * caller alone.
     */
    private static int trust(CommandContext<CommandSourceStack> ctx, boolean on) {
        Ctx c = ctx(ctx, Realms.P_DIPLOMACY);
        if (c.err != null) return fail(c.src, c.err);
        Realm other = target(ctx, c);
        if (other == null) return fail(c.src, "No such realm.");
        // The boolean result separates a real change from a no-op, which keeps duplicate grants
        // from producing a second message or proclamation.
        boolean changed = on ? Diplomacy.trust(c.st, c.mine, other) : Diplomacy.untrust(c.st, c.mine, other);
        if (!changed) return fail(c.src, on ? "They are already trusted." : "They were not trusted.");
        ok(c.src, on ? "§a" + other.displayName + "§7 may now build on your land."
                     : "§7" + other.displayName + " may no longer build on your land.");
        // Newly granted trust is proclaimed at most once per pair per day.
        if (on && firstToday("trust", c.mine, other))
            Chronicle.proclaim(c.st, Chronicle.OATH, c.mine.id, other.id,
                    c.mine.displayName + " has taken " + other.displayName + " into its fullest trust.");
        return 1;
    }

    /**
     * Offers (on=true) or breaks/withdraws (on=false) an alliance. An offer goes through
     * Diplomacy.ally. If the result is sealed, both sides have now offered and the news goes to
     * everyone. If not, only the other realm is told, with buttons. The accept button simply sends
     * their own offer back, because an alliance seals when both realms have offered.
     */
    private static int ally(CommandContext<CommandSourceStack> ctx, boolean on) {
        Ctx c = ctx(ctx, Realms.P_DIPLOMACY);
        if (c.err != null) return fail(c.src, c.err);
        Realm other = target(ctx, c);
        if (other == null) return fail(c.src, "No such realm.");
        if (on) {
            // The Result carries ok, message and sealed; message is only used here as the failure
            // text.
            Diplomacy.Result r = Diplomacy.ally(c.st, c.mine, other);
            if (!r.ok()) return fail(c.src, r.message());
            if (r.sealed()) {
                broadcast(c.src, "§b🕊 §e" + c.mine.displayName + "§b and §e" + other.displayName + "§b are now allied.");
                // The integer is the embed colour passed to News.history; 3447003 is 0x3498DB.
                News.history("⚜  An Alliance Forged",
                        "**" + c.mine.displayName + "** and **" + other.displayName + "** have sworn alliance.", 3447003);
                // The first alliance of a pair today is heard by everyone; a repeat only by the two realms.
                if (firstToday("ally", c.mine, other)) Cues.toAll(Cues.Cue.ALLIANCE);
                else Cues.toRealms(Cues.Cue.ALLIANCE, c.mine, other);
            } else {
                ok(c.src, "§bAlliance offered to §e" + other.displayName + "§b — it seals when they offer in kind.");
                tellRealm(c.src, other, Chat.row("§b🕊 §e" + c.mine.displayName + "§b offers you alliance.",
                        Chat.button("accept", "/realm ally offer " + c.mine.id, "Swear alliance with " + c.mine.displayName, Chat.YES),
                        Chat.button("decline", "/realm ally decline " + c.mine.id, "Refuse the offer", Chat.NO)));
            }
        } else {
            // Read before unally runs, because unally changes the alliance sets. Reading
            // afterwards could not tell a sealed alliance from a one-sided offer, and the truce
            // and public notice would be skipped.
            boolean wasSealed = Diplomacy.allied(c.mine, other);
            if (!Diplomacy.unally(c.st, c.mine, other)) return fail(c.src, "You are not allied with them.");
            ok(c.src, "§7The alliance with " + other.displayName + " is dissolved.");
            if (wasSealed) {
                // The truce ends at now plus ALLIANCE_BREAK_COOLING_MS, and Wars enforces it for
                // both realm ids.
                Wars.imposeTruce(c.st, c.mine.id, other.id, System.currentTimeMillis()
                        + DrarozaConfig.ALLIANCE_BREAK_COOLING_MS);
                // The hour count uses integer division and drops any fraction. A cooling of
                // 172,800,000 ms reads as 48 hours, and 5,400,000 ms (90 minutes) would read as 1
                // hour.
                broadcast(c.src, "§7🕊 §e" + c.mine.displayName + "§7 has broken its alliance with §e" + other.displayName
                        + "§7. Neither may march on the other for " + DrarozaConfig.ALLIANCE_BREAK_COOLING_MS / 3_600_000L + " hours.");
                Chronicle.proclaim(c.st, Chronicle.DEFIANCE, c.mine.id, other.id, c.mine.displayName + " broke its alliance with " + other.displayName + ".");
                Cues.toRealms(Cues.Cue.FAITH_BROKEN, c.mine, other);
            } else {
                // Only a one-sided offer was withdrawn, so only the other realm is told and no
                // truce or chronicle entry follows.
                tellRealm(c.src, other, "§7" + c.mine.displayName + " has withdrawn its offer of alliance.");
            }
        }
        return 1;
    }

    /** Decline another realm's unanswered alliance offer toward yours (without proposing our own). */
    private static int allyDecline(CommandContext<CommandSourceStack> ctx) {
        // Editing other.allies directly removes only their half of the pair. The caller's own set
        // is not touched, so declining never sends a counter-offer.
        Ctx c = ctx(ctx, Realms.P_DIPLOMACY);
        if (c.err != null) return fail(c.src, c.err);
        Realm other = target(ctx, c);
        if (other == null) return fail(c.src, "No such realm.");
        // This check must come first. In a sealed alliance the other realm's set also holds our
        // id, so without it a decline would silently unseal the alliance with no truce, unlike
        // /realm ally break.
        if (Diplomacy.allied(c.mine, other))
            return fail(c.src, "You are already allied — §f/realm ally break§c to end it.");
        if (!other.allies.contains(c.mine.id))
            return fail(c.src, other.displayName + " has not offered you alliance.");
        other.allies.remove(c.mine.id);
        // The removal changes other.allies directly instead of going through Diplomacy, so the
        // state object is flagged right after the edit.
        c.st.m_77762_();
        ok(c.src, "§7You decline " + other.displayName + "'s offer of alliance.");
        tellRealm(c.src, other, "§7" + c.mine.displayName + " has declined your offer of alliance.");
        return 1;
    }

    /** Show Sworn alliances and any realms offering you alliance (accept/decline). */
    private static int allyList(CommandContext<CommandSourceStack> ctx) {
        // Listing needs no power, only membership, so a null power skips that check.
        Ctx c = ctx(ctx, null);
        if (c.err != null) return fail(c.src, c.err);
        List<String> sworn = new ArrayList<>();
        List<String> made = new ArrayList<>();
        List<Realm> waiting = new ArrayList<>();
        // Each other realm falls into one of three buckets from the two one-way sets. Both contain
        // each other: sworn. Only ours lists them: offered by you. Only theirs lists us: waiting
        // on our answer. Realms in neither set are not shown, and the caller's own realm is
        // skipped.
        for (Realm r : c.st.realms.values()) {
            if (r.id.equals(c.mine.id)) continue;
            boolean mine = c.mine.allies.contains(r.id);
            boolean theirs = r.allies.contains(c.mine.id);
            if (mine && theirs) sworn.add(r.displayName);
            else if (mine) made.add(r.displayName);
            else if (theirs) waiting.add(r);
        }
        ok(c.src, "§b🕊 Alliances of §e" + c.mine.displayName);
        ok(c.src, " §7Sworn: " + (sworn.isEmpty() ? "§8none" : "§f" + String.join("§7, §f", sworn)));
        if (!made.isEmpty()) ok(c.src, " §7Offered by you: §f" + String.join("§7, §f", made));
        // Each pending offer gets its own clickable row. Accept sends our own offer, which seals
        // the alliance, and decline goes to allyDecline.
        for (Realm r : waiting)
            c.src.m_288197_(() -> Chat.row(" §7Offered to you by §e" + r.displayName + "§7",
                    Chat.button("accept", "/realm ally offer " + r.id, "Swear alliance", Chat.YES),
                    Chat.button("decline", "/realm ally decline " + r.id, "Refuse the offer", Chat.NO)), false);
        return 1;
    }

    /**
     * Offers the caller's realm as vassal to the named liege. If Diplomacy reports it sealed, the
     * bond is announced server-wide. Otherwise the liege's online members get a row with accept
     * and decline buttons that point back at the caller's realm.
     */
    private static int submit(CommandContext<CommandSourceStack> ctx) {
        Ctx c = ctx(ctx, Realms.P_DIPLOMACY);
        if (c.err != null) return fail(c.src, c.err);
        Realm liege = target(ctx, c);
        Diplomacy.Result r = Diplomacy.submit(c.st, c.mine, liege);
        if (!r.ok()) return fail(c.src, r.message());
        // A "KNEELING" result needs no further message here.
        if ("KNEELING".equals(r.message())) return 1;
        if (r.sealed()) {
            broadcast(c.src, "§6⚜ §e" + c.mine.displayName + "§6 has sworn fealty to §e" + liege.displayName + "§6.");
        } else {
            ok(c.src, "§6You have offered fealty to §e" + liege.displayName + "§6 — awaiting their acceptance.");
            tellRealm(c.src, liege, fealtyAnswer("§6⚜ §e" + c.mine.displayName + "§6 offers to swear fealty to you.", c.mine));
        }
        return 1;
    }

    /**
     * The mirror of submit: the caller's realm demands that the named realm become its vassal. A
     * sealed result is announced to everyone, and a pending one is sent to the target realm with
     * answer buttons.
     */
    private static int vassalize(CommandContext<CommandSourceStack> ctx) {
        Ctx c = ctx(ctx, Realms.P_DIPLOMACY);
        if (c.err != null) return fail(c.src, c.err);
        Realm vassal = target(ctx, c);
        Diplomacy.Result r = Diplomacy.vassalize(c.st, c.mine, vassal);
        if (!r.ok()) return fail(c.src, r.message());
        // A "KNEELING" result needs no further message here.
        if ("KNEELING".equals(r.message())) return 1;
        if (r.sealed()) {
            broadcast(c.src, "§6⚜ §e" + vassal.displayName + "§6 has sworn fealty to §e" + c.mine.displayName + "§6.");
        } else {
            ok(c.src, "§6You have called §e" + vassal.displayName + "§6 to swear fealty — awaiting their answer.");
            tellRealm(c.src, vassal, fealtyAnswer("§6⚜ §e" + c.mine.displayName + "§6 calls on you to swear fealty to them.", c.mine));
        }
        return 1;
    }

    /** The answer row on a fealty offer, with accept and decline buttons. */
    private static MutableComponent fealtyAnswer(String line, Realm from) {
        return Chat.row(line,
                Chat.button("accept", "/realm fealty accept " + from.id, "Seal the bond", Chat.YES),
                Chat.button("decline", "/realm fealty decline " + from.id, "Refuse it", Chat.NO));
    }

    /**
     * Shows the caller's liege, vassals and pending fealty offers. It needs realm membership but
     * no power.
     */
    private static int fealtyList(CommandContext<CommandSourceStack> ctx) {
        Ctx c = ctx(ctx, null);
        if (c.err != null) return fail(c.src, c.err);
        // Expired offers are pruned first so the listing below never shows stale entries or
        // buttons.
        Diplomacy.pruneOffers(c.st, System.currentTimeMillis());
        // A sovereign realm has no liege to look up. A liege id that no longer resolves shows as
        // none, just as for a sovereign realm.
        Realm liege = c.mine.isSovereign() ? null : c.st.realm(c.mine.liege);
        ok(c.src, "§6⚜ Fealty of §e" + c.mine.displayName);
        ok(c.src, " §7Liege: " + (liege != null ? "§f" + liege.displayName : "§8none"));
        List<String> vassals = new ArrayList<>();
        // Vassal ids that no longer resolve to a realm are dropped from the list rather than
        // printed as raw ids.
        for (String v : c.mine.vassals) {
            Realm r = c.st.realm(v);
            if (r != null) vassals.add(r.displayName);
        }
        ok(c.src, " §7Vassals: " + (vassals.isEmpty() ? "§8none" : "§f" + String.join("§7, §f", vassals)));
        // Pending offers involving this realm, keyed "liege:vassal" with the offering realm as value;
        // offers awaiting our answer get buttons.
        for (Map.Entry<String, String> e : c.st.vassalOffers.entrySet()) {
            // The key is split on the first colon only, and keys without one are skipped. For
            // example, key "north:south" with value "south", viewed by north, matches asLiege.
            // Other is south, what is "South as your vassal", and because the value is not north
            // it shows with buttons. Viewed by south, the same entry reads "You offered: you to
            // North".
            String[] k = e.getKey().split(":", 2);
            if (k.length != 2) continue;
            boolean asLiege = k[0].equals(c.mine.id), asVassal = k[1].equals(c.mine.id);
            if (!asLiege && !asVassal) continue;
            Realm other = c.st.realm(asLiege ? k[1] : k[0]);
            if (other == null) continue;
            String what = asLiege ? other.displayName + " as your vassal" : "you to " + other.displayName;
            if (c.mine.id.equals(e.getValue())) ok(c.src, " §7You offered: §f" + what);
            else c.src.m_288197_(() -> fealtyAnswer(" §7Waiting on you: §f" + what, other), false);
        }
        return 1;
    }

    /**
     * Seals a pending fealty offer with the named realm through Diplomacy.accept and announces the
     * bond to every online player.
     */
    private static int accept(CommandContext<CommandSourceStack> ctx) {
        Ctx c = ctx(ctx, Realms.P_DIPLOMACY);
        if (c.err != null) return fail(c.src, c.err);
        Realm other = target(ctx, c);
        Diplomacy.Result r = Diplomacy.accept(c.st, c.mine, other);
        if (!r.ok()) return fail(c.src, r.message());
        // A "KNEELING" result needs no further message here.
        if ("KNEELING".equals(r.message())) return 1;
        broadcast(c.src, "§6⚜ §e" + c.mine.displayName + "§6 and §e" + other.displayName + "§6 are bound by fealty.");
        return 1;
    }

    /**
     * Unlike the other fealty handlers, this one checks for an unknown realm itself.
     * Diplomacy.decline reports false when no pending offer links the two realms.
     */
    private static int decline(CommandContext<CommandSourceStack> ctx) {
        Ctx c = ctx(ctx, Realms.P_DIPLOMACY);
        if (c.err != null) return fail(c.src, c.err);
        Realm other = target(ctx, c); if (other == null) return fail(c.src, "No such realm.");
        if (!Diplomacy.decline(c.st, c.mine, other)) return fail(c.src, "No pending fealty offer with them.");
        ok(c.src, "§7The fealty offer has been declined.");
        return 1;
    }

    /**
     * Leaves the caller's liege. This needs only membership from ctx, because the monarch check
     * below replaces the office-power check.
     */
    private static int renounce(CommandContext<CommandSourceStack> ctx) {
        Ctx c = ctx(ctx, null);
        if (c.err != null) return fail(c.src, c.err);
        // Renouncing fealty is reserved to the monarch, not an office power
        if (!Realms.isMonarch(c.mine, c.p.m_20148_())) return fail(c.src, "Only the monarch may renounce fealty.");
        // The liege is resolved before Diplomacy.renounce runs, so the broadcast names the bond as
        // it stood. A null result leaves the liege's name out of the message.
        Realm liege = c.st.realm(c.mine.liege);
        Diplomacy.Result r = Diplomacy.renounce(c.st, c.mine);
        if (!r.ok()) return fail(c.src, r.message());
        broadcast(c.src, "§e" + c.mine.displayName + "§7 has renounced fealty" + (liege != null ? " to §e" + liege.displayName : "") + "§7 and is sovereign once more.");
        return 1;
    }

    /**
     * Frees a named vassal of the caller's realm. Whether that realm is really a vassal is checked
     * by Diplomacy.release, whose message is shown on failure.
     */
    private static int release(CommandContext<CommandSourceStack> ctx) {
        Ctx c = ctx(ctx, null);
        if (c.err != null) return fail(c.src, c.err);
        // Releasing a vassal is a monarch-only act (not an office power)
        if (!Realms.isMonarch(c.mine, c.p.m_20148_())) return fail(c.src, "Only the monarch may release a vassal.");
        Realm vassal = target(ctx, c);
        Diplomacy.Result r = Diplomacy.release(c.st, c.mine, vassal);
        if (!r.ok()) return fail(c.src, r.message());
        broadcast(c.src, "§e" + c.mine.displayName + "§7 has released §e" + vassal.displayName + "§7 from its fealty.");
        return 1;
    }

    /**
     * Public entry to the rebel handler, so code outside this class can route a command to it.
     */
    public static int rebelPublic(CommandContext<CommandSourceStack> ctx) { return rebel(ctx); }

    /**
     * Starts a rebellion against the caller's liege through Wars.declareRebellion. A non-null
     * error() aborts with that message. The liege is read beforehand only to name it in the
     * broadcast.
     */
    private static int rebel(CommandContext<CommandSourceStack> ctx) {
        Ctx c = ctx(ctx, null);
        if (c.err != null) return fail(c.src, c.err);
        // Rebellion against the liege is the monarch's act
        if (!Realms.isMonarch(c.mine, c.p.m_20148_())) return fail(c.src, "Only the monarch may raise a rebellion.");
        Realm liege = c.st.realm(c.mine.liege);
        Wars.DeclareResult r = Wars.declareRebellion(c.st, c.mine, System.currentTimeMillis());
        if (r.error() != null) return fail(c.src, r.error());
        // The 24h muster in this text is fixed and is not read from Wars or the config.
        ok(c.src, "§4§l⚔ You have raised the banner of independence!§r §7The muster lasts §f24h§7 before the campaign begins.");
        broadcast(c.src, "§4⚔ §e" + c.mine.displayName + "§4 has risen in rebellion against its liege" + (liege != null ? " §e" + liege.displayName : "") + "§4!");
        return 1;
    }

    /* ---------------------------- helpers ---------------------------- */

    private static final class Ctx {
        /**
         * The command source, used for every reply.
         */
        CommandSourceStack src;
        /**
         * The calling player; set only if the source is a player.
         */
        ServerPlayer p;
        /**
         * The realm state of the source's server.
         */
        RealmState st;
        /**
         * The caller's own realm.
         */
        Realm mine;
        /**
         * Non-null once any check in ctx fails. The fields after the failing step stay null, so
         * callers must test err before using them.
         */
        String err;
    }

    /** Resolve caller + realm and (if a power is given) check it. */
    private static Ctx ctx(CommandContext<CommandSourceStack> ctx, String power) {
        // The steps run in a fixed order: player, realm state, the player's realm, then the
        // optional power. Each later step needs the one before, so the first failure returns at
        // once with err set.
        Ctx c = new Ctx();
        c.src = ctx.getSource();
        // Fetching the player throws for a non-player source such as the console. The catch turns
        // that into the "Players only." error.
        try { c.p = c.src.m_81375_(); } catch (Exception e) { c.err = "Players only."; return c; }
        c.st = RealmState.get(c.src.m_81377_());
        c.mine = c.st.realmOf(c.p.m_20148_());
        if (c.mine == null) { c.err = "You are not in a realm."; return c; }
        // The power is checked against this player's role within their own realm.
        if (power != null && !Realms.can(c.mine, c.p.m_20148_(), power)) {
            c.err = "You lack the §f" + power + "§c power."; return c;
        }
        return c;
    }

    private static Realm target(CommandContext<CommandSourceStack> ctx, Ctx c) {
        // Reads the "realm" argument, so it is only valid on nodes that declare it. The lookup can
        // return null; some handlers test for that and others pass the result straight to
        // Diplomacy.
        return Realms.byName(c.st, StringArgumentType.getString(ctx, "realm"));
    }

    /* ---------------- /realm terms ---------------- */

    private static int termsOfferFreedom(CommandContext<CommandSourceStack> ctx) {
        // Offers gold to the caller's liege for freedom. crownOf has already replied when it
        // returns null, so this handler just returns 0.
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = crownOf(src); if (p == null) return 0;
        RealmState st = RealmState.get(src.m_81377_());
        Realm mine = st.realmOf(p.m_20148_());
        // Terms returns null on success or an error text. The caller's own realm is passed because
        // crownOf has already proven it exists.
        String err = Terms.offerFreedom(st, mine, p, IntegerArgumentType.getInteger(ctx, "gold"),
                System.currentTimeMillis());
        if (err != null) return fail(src, err);
        ok(src, "§6⚖ Your offer is lodged. The coin is held until they answer.");
        return 1;
    }

    /**
     * Offers another realm (buyer) the caller's claim over a debtor realm, for gold. Both names
     * are resolved before Terms is called, each with its own error text.
     */
    private static int termsOfferDebt(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = crownOf(src); if (p == null) return 0;
        RealmState st = RealmState.get(src.m_81377_());
        Realm mine = st.realmOf(p.m_20148_());
        Realm buyer = Realms.byName(st, StringArgumentType.getString(ctx, "realm"));
        if (buyer == null) return fail(src, "No such realm.");
        Realm about = Realms.byName(st, StringArgumentType.getString(ctx, "debtor"));
        if (about == null) return fail(src, "No such realm to owe you.");
        long now = System.currentTimeMillis();
        String err = Terms.offerDebt(st, mine, buyer, about, IntegerArgumentType.getInteger(ctx, "gold"), now);
        if (err != null) return fail(src, err);
        ok(src, "§6⚖ You offer §e" + buyer.displayName + "§6 your claim over §e" + about.displayName + "§6.");
        return 1;
    }

    /**
     * A single handler serves all six accept/decline routes. Yes picks Terms.accept and otherwise
     * Terms.decline. Kind is "", FREEDOM or DEBT, depending on whether the player named which
     * offer they answer. Only accept gets the player, which Terms may use for the gold exchange.
     */
    private static int termsAnswer(CommandContext<CommandSourceStack> ctx, boolean yes, String kind) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = crownOf(src); if (p == null) return 0;
        RealmState st = RealmState.get(src.m_81377_());
        Realm mine = st.realmOf(p.m_20148_());
        long now = System.currentTimeMillis();
        String err = yes
                ? Terms.accept(st, mine, p, kind, now)
                : Terms.decline(st, mine, kind, now);
        if (err != null) return fail(src, err);
        if (!yes) ok(src, "§7You refuse the terms.");
        // Accepting prints no line here.
        return 1;
    }

    /**
     * Prints the realm's standing lines from Terms. It needs only a player in a realm, not the
     * crown, so any member can see the terms.
     */
    private static int termsInfo(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = src.m_230896_();
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm mine = st.realmOf(p.m_20148_());
        if (mine == null) return fail(src, "You are not in a realm.");
        for (String line : Terms.standing(st, mine, System.currentTimeMillis())) ok(src, line);
        return 1;
    }

    /** A player who is the crown of a realm, else the reason to stop. */
    private static ServerPlayer crownOf(CommandSourceStack src) {
        // Unlike ctx, this uses the null-returning player lookup, so there is no exception to
        // catch.
        ServerPlayer p = src.m_230896_();
        if (p == null) { fail(src, "Players only."); return null; }
        RealmState st = RealmState.get(src.m_81377_());
        Realm mine = st.realmOf(p.m_20148_());
        if (mine == null) { fail(src, "You are not in a realm."); return null; }
        // Every failure path sends its own message before returning null. Callers must not call
        // fail again, or the player would get two errors.
        if (!Realms.isMonarch(mine, p.m_20148_())) { fail(src, "Only the crown may treat for terms."); return null; }
        return p;
    }

    /**
     * Feedback goes only to the caller, and the false flag keeps it from being echoed to
     * operators.
     */
    private static void ok(CommandSourceStack src, String msg) { src.m_288197_(() -> Component.m_237113_(msg), false); }
    /**
     * Returns 0 so a command can end with return fail(...). That reports the failure text and a
     * zero result in one step.
     */
    private static int fail(CommandSourceStack src, String msg) { src.m_81352_(Component.m_237113_(msg)); return 0; }
    /**
     * Sends the message to each online player one by one.
     */
    private static void broadcast(CommandSourceStack src, String msg) {
        for (ServerPlayer sp : src.m_81377_().m_6846_().m_11314_()) sp.m_213846_(Component.m_237113_(msg));
    }

    /* ---------------- /realm covenant ---------------- */

    /** Does the commanding player hold the diplomacy power in its realm? */
    private static boolean treats(CommandSourceStack src, Realm mine) {
        // The pattern match yields false for any non-player source, so the console or a command
        // block never holds the power.
        return src.m_81373_() instanceof ServerPlayer p && Realms.can(mine, p.m_20148_(), Realms.P_DIPLOMACY);
    }

    /** The commander's own realm, or null. */
    private static Realm mineOf(CommandSourceStack src) {
        // Returns null both for a non-player source and for a player outside every realm, so
        // callers cannot tell the two apart from the result.
        ServerPlayer p = src.m_81373_() instanceof ServerPlayer sp ? sp : null;
        return p == null ? null : RealmState.get(src.m_81377_()).realmOf(p.m_20148_());
    }

    /**
     * Only the monarch may found a covenant. The name may contain spaces because the argument is
     * greedy.
     */
    private static int covenantFound(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        RealmState st = RealmState.get(src.m_81377_());
        Realm mine = mineOf(src);
        if (mine == null) return fail(src, "§cYou are not in a realm.");
        // The cast is reached only after mineOf has returned a realm, which needs a player source.
        if (!Realms.isMonarch(mine, ((ServerPlayer) src.m_81373_()).m_20148_()))
            return fail(src, "§cOnly the monarch may found a covenant.");
        String name = StringArgumentType.getString(ctx, "name");
        String why = Covenant.found(st, mine, name);
        if (why != null) return fail(src, "§c" + why);
        // The announcement uses the covenant's stored name when one is found for the realm, and
        // falls back to the typed name otherwise.
        Covenant covenant = Covenant.of(st, mine.id);
        broadcastAll(src, "§6✦ §e" + mine.displayName + "§6 has founded the §f" + (covenant == null ? name : covenant.name) + "§6.");
        return 1;
    }

    /**
     * Invites a realm into the caller's covenant. Unlike target, this resolves the realm through
     * st.realm rather than Realms.byName.
     */
    private static int covenantSummon(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        RealmState st = RealmState.get(src.m_81377_());
        Realm mine = mineOf(src);
        if (mine == null) return fail(src, "§cYou are not in a realm.");
        if (!treats(src, mine)) return fail(src, "§cYou lack the §fdiplomacy§c power in your realm.");
        Realm guest = st.realm(StringArgumentType.getString(ctx, "realm"));
        if (guest == null) return fail(src, "§cNo such realm.");
        String why = Covenant.summon(st, mine, guest);
        if (why != null) return fail(src, "§c" + why);
        Covenant covenant = Covenant.of(st, mine.id);
        ok(src, "§aInvited §e" + guest.displayName + "§a to the " + covenant.name + ".");
        // The buttons put the covenant's name into the command text, and covenantAnswer looks it
        // up again by name with the greedy argument.
        tellRealm(src, guest, Chat.row(
                "§6✦ §e" + mine.displayName + "§6 invites you into the §f" + covenant.name + "§6.",
                Chat.button("accept", "/realm covenant accept " + covenant.name, "Join the " + covenant.name, Chat.YES),
                Chat.button("decline", "/realm covenant decline " + covenant.name, "Refuse the invitation", Chat.NO)));
        return 1;
    }

    /**
     * Accepts or declines an invitation by covenant name; Covenant.accept and decline return an
     * error text or null. On acceptance, the cue goes to every member id in the covenant's set
     * after the join.
     */
    private static int covenantAnswer(CommandContext<CommandSourceStack> ctx, boolean yes) {
        CommandSourceStack src = ctx.getSource();
        RealmState st = RealmState.get(src.m_81377_());
        Realm mine = mineOf(src);
        if (mine == null) return fail(src, "§cYou are not in a realm.");
        if (!treats(src, mine)) return fail(src, "§cYou lack the §fdiplomacy§c power in your realm.");
        Covenant covenant = Covenant.byName(st, StringArgumentType.getString(ctx, "covenant"));
        String why = yes ? Covenant.accept(st, mine, covenant) : Covenant.decline(st, mine, covenant);
        if (why != null) return fail(src, "§c" + why);
        if (yes) {
            broadcastAll(src, "§6✦ §e" + mine.displayName + "§6 has joined the §f" + covenant.name + "§6.");
            Cues.toRealmIds(st, Cues.Cue.ALLIANCE, covenant.members);
        } else ok(src, "§7You declined the " + covenant.name + ".");
        return 1;
    }

    /** Cast a realm out of your covenant. */
    private static int covenantBanish(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        RealmState st = RealmState.get(src.m_81377_());
        Realm mine = mineOf(src);
        if (mine == null) return fail(src, "§cYou are not in a realm.");
        if (!treats(src, mine)) return fail(src, "§cYou lack the §fdiplomacy§c power in your realm.");
        Realm out = st.realm(StringArgumentType.getString(ctx, "realm"));
        if (out == null) return fail(src, "§cNo such realm.");
        // Fetched before banish so the broadcast can still name the covenant. "covenant" stands in
        // when the caller's realm has none.
        Covenant covenant = Covenant.of(st, mine.id);
        String why = Covenant.banish(st, mine, out);
        if (why != null) return fail(src, "§c" + why);
        String cname = covenant == null ? "covenant" : covenant.name;
        broadcastAll(src, "§6✦ §e" + out.displayName + "§6 is cast out of the §f" + cname
                + "§6. §7Neither side may march on the other for "
                + DrarozaConfig.ALLIANCE_BREAK_COOLING_MS / 3_600_000L + " hours.");
        Chronicle.proclaim(st, Chronicle.DEFIANCE, mine.id, out.id,
                mine.displayName + " cast " + out.displayName + " out of the " + cname + ".");
        Cues.toRealms(Cues.Cue.FAITH_BROKEN, mine, out);
        return 1;
    }

    /**
     * Leaves the caller's covenant. When the leaving realm is the founder, the messages say the
     * covenant is dissolved and the chronicle records a breach.
     */
    private static int covenantRenounce(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        RealmState st = RealmState.get(src.m_81377_());
        Realm mine = mineOf(src);
        if (mine == null) return fail(src, "§cYou are not in a realm.");
        if (!treats(src, mine)) return fail(src, "§cYou lack the §fdiplomacy§c power in your realm.");
        Covenant covenant = Covenant.of(st, mine.id);
        // Founder status and name are captured before Covenant.renounce changes the covenant,
        // since afterwards they may no longer be readable.
        boolean founder = covenant != null && covenant.founderRealmId.equals(mine.id);
        String name = covenant == null ? "covenant" : covenant.name;
        String why = Covenant.renounce(st, mine);
        if (why != null) return fail(src, "§c" + why);
        broadcastAll(src, (founder
                ? "§6✦ The §f" + name + "§6 is dissolved; its founder has walked away."
                : "§6✦ §e" + mine.displayName + "§6 has left the §f" + name + "§6.")
                + " §7No former member may march on another for "
                + DrarozaConfig.ALLIANCE_BREAK_COOLING_MS / 3_600_000L + " hours.");
        Chronicle.proclaim(st, Chronicle.BREACH, mine.id, founder
                ? mine.displayName + " walked away from the " + name + ", its own covenant, and it is no more."
                : mine.displayName + " broke with the " + name + ".");
        // Copied into a new set because Set.of() cannot be added to and the caller's id is added
        // next. The copy is taken after renounce, so the leaving realm is added back explicitly to
        // make sure it hears the cue too.
        Set<String> bond = new HashSet<>(covenant == null ? Set.of() : covenant.members);
        bond.add(mine.id);
        Cues.toRealmIds(st, Cues.Cue.FAITH_BROKEN, bond);
        return 1;
    }

    /**
     * Ends the caller's covenant; only the monarch may do this. Covenant.dissolve decides whether
     * the realm founded one and returns the error text if not.
     */
    private static int covenantDissolve(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        RealmState st = RealmState.get(src.m_81377_());
        Realm mine = mineOf(src);
        if (mine == null) return fail(src, "§cYou are not in a realm.");
        // Dissolving a covenant is the monarch's reserved act.
        if (!Realms.isMonarch(mine, ((ServerPlayer) src.m_81373_()).m_20148_()))
            return fail(src, "§cOnly the monarch may dissolve a covenant.");
        // Looked up before dissolve so the name and member list are still there for the messages
        // and cues.
        Covenant covenant = Covenant.of(st, mine.id);
        String name = covenant == null ? "covenant" : covenant.name;
        String why = Covenant.dissolve(st, mine);
        if (why != null) return fail(src, "§c" + why);
        broadcastAll(src, "§6✦ The §f" + name + "§6 is dissolved. §7No former member may march on another for "
                + DrarozaConfig.ALLIANCE_BREAK_COOLING_MS / 3_600_000L + " hours.");
        Chronicle.proclaim(st, Chronicle.BREACH, mine.id, mine.displayName + " dissolved the " + name + ".");
        if (covenant != null) Cues.toRealmIds(st, Cues.Cue.FAITH_BROKEN, covenant.members);
        return 1;
    }

    /**
     * Shows the caller's covenant, its member count, the Covenant.roster lines and the number of
     * pending invitations. It needs realm membership but no power.
     */
    private static int covenantInfo(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        RealmState st = RealmState.get(src.m_81377_());
        Realm mine = mineOf(src);
        if (mine == null) return fail(src, "§cYou are not in a realm.");
        Covenant covenant = Covenant.of(st, mine.id);
        if (covenant == null) return fail(src, "§cYour realm belongs to no covenant.");
        ok(src, "§6✦ The §f" + covenant.name + "§6 — " + covenant.members.size() + " realm(s)");
        for (String line : Covenant.roster(st, covenant)) ok(src, "  " + line);
        if (!covenant.invites.isEmpty()) ok(src, "  §8" + covenant.invites.size() + " invitation(s) outstanding");
        return 1;
    }

    /**
     * Lists every covenant in the state with its member count. The caller need not be a player or
     * belong to a realm.
     */
    private static int covenantList(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        RealmState st = RealmState.get(src.m_81377_());
        // An empty list is reported through fail, so the command returns 0 even though nothing
        // went wrong.
        if (st.covenants.isEmpty()) return fail(src, "§7No covenants stand.");
        ok(src, "§6✦ Covenants:");
        for (Covenant covenant : st.covenants.values())
            ok(src, "  §f" + covenant.name + " §7— " + covenant.members.size() + " realm(s)");
        return 1;
    }

    /**
     * Uses the player list's own broadcast instead of looping over players as broadcast does. It
     * does nothing when the source has no server.
     */
    private static void broadcastAll(CommandSourceStack src, String msg) {
        if (src.m_81377_() != null)
            src.m_81377_().m_6846_().m_240416_(Component.m_237113_(msg), false);
    }

    /** Message every online member of a realm. */
    private static void tellRealm(CommandSourceStack src, Realm r, String msg) {
        // Wraps plain text so both overloads share one delivery loop.
        tellRealm(src, r, Component.m_237113_(msg));
    }

    /**
     * Delivers only to members who are online right now; offline members get nothing and are not
     * queued. A null realm, as when a lookup failed, is ignored.
     */
    private static void tellRealm(CommandSourceStack src, Realm r, Component msg) {
        if (src.m_81377_() == null || r == null) return;
        for (UUID u : r.members.keySet()) {
            // The lookup by UUID returns null for offline members, and those are skipped.
            ServerPlayer p = src.m_81377_().m_6846_().m_11259_(u);
            if (p != null) p.m_213846_(msg);
        }
    }
}
