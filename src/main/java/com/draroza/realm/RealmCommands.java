/*
 * Builds the /realm command tree and handles each of its subcommands, for a realm system in which
 * players found realms, hold land, share out powers through roles and pass on the crown. Forge's
 * command-registration event hands over the dispatcher. register() attaches literal and argument
 * nodes to one root, lets other modules add their own branches, and registers the result. Most
 * handlers follow the same path. They fetch the server-wide RealmState, resolve the calling player
 * and that player's realm, check a power or the crown, mutate the realm, mark the state changed,
 * and reply through ok() or fail(), returning 1 or 0. Three static maps keep per-player or
 * per-realm timestamps in memory only, for the dissolve confirmation, the decree cooldown and the
 * petition cooldown.
 */
package com.draroza.realm;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.draroza.claims.Contest;
import com.draroza.claims.Marches;
import com.draroza.claims.RealmClaims;
import com.draroza.core.Chat;
import com.draroza.core.ItemCosts;
import com.draroza.core.News;
import com.draroza.core.PlayerData;
import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;
import com.draroza.diplomacy.DiplomacyCommands;
import com.draroza.gov.GovCommands;
import com.draroza.sound.Cues;
import com.draroza.trade.Coins;
import com.draroza.war.CaptureHud;
import com.draroza.war.War;
import com.draroza.war.WarCommands;
import com.draroza.world.AltWatch;
import com.draroza.world.Onboarding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The /realm command tree: founding, membership, land, roles, the court, the crown and bounties.
 *
 * <p>A player belongs to at most one realm; founding, joining and petitioning all refuse a
 * player who already has one.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class RealmCommands {

    /**
     * Only static handlers live here, so no instance is ever made.
     */
    private RealmCommands() {}

    /**
     * Forge calls this on every command registration, including reloads, so the tree is rebuilt
     * each time from the same register() call.
     */
    @SubscribeEvent
    public static void onRegister(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /*package*/ static void register(CommandDispatcher<CommandSourceStack> d) {
        // One root builder collects every branch. Several literals point at the same handler:
        // vigil and siegehours, attainder and penalties, ranks and tiers, banner and color, court
        // summon/banish and invite/kick. A change to one handler therefore changes every alias.
        // The found branch passes an empty colour when none is typed.
        LiteralArgumentBuilder<CommandSourceStack> realm = Commands.m_82127_("realm")
                // ── members (anyone) ─────────────────────────────────────────
                .then(Commands.m_82127_("found")
                        // Bare `/realm found` explains the cost and spends nothing.
                        .executes(RealmCommands::foundBill)
                        .then(Commands.m_82129_("name", StringArgumentType.string())
                                .then(Commands.m_82129_("capital", StringArgumentType.string())
                                        .executes(c -> found(c, ""))
                                        .then(Commands.m_82129_("color", StringArgumentType.word())
                                                .executes(c -> found(c, StringArgumentType.getString(c, "color")))))))
                .then(Commands.m_82127_("info")
                        .executes(c -> info(c, null))
                        .then(Commands.m_82129_("realm", StringArgumentType.greedyString())
                                .executes(c -> info(c, StringArgumentType.getString(c, "realm")))))
                .then(Commands.m_82127_("list").executes(RealmCommands::list))
                .then(Commands.m_82127_("tiers").executes(RealmCommands::tiers))
                .then(Commands.m_82127_("claim").executes(c -> claim(c, true)))
                // Take the chunk you stand in from the realm that owns it, during a war.
                .then(Commands.m_82127_("contest").executes(RealmCommands::contest))
                .then(Commands.m_82127_("autoclaim")
                        .executes(c -> autoToggle(c, "wsAutoClaim", "Autoclaim", null))
                        .then(Commands.m_82127_("on").executes(c -> autoToggle(c, "wsAutoClaim", "Autoclaim", true)))
                        .then(Commands.m_82127_("off").executes(c -> autoToggle(c, "wsAutoClaim", "Autoclaim", false))))
                .then(Commands.m_82127_("autocontest")
                        .executes(c -> autoToggle(c, "wsAutoContest", "Autocontest", null))
                        .then(Commands.m_82127_("on").executes(c -> autoToggle(c, "wsAutoContest", "Autocontest", true)))
                        .then(Commands.m_82127_("off").executes(c -> autoToggle(c, "wsAutoContest", "Autocontest", false))))
                .then(Commands.m_82127_("unclaim").executes(c -> claim(c, false)))
                // Siege hours: list every realm's, or set your own.
                .then(Commands.m_82127_("vigil").executes(RealmCommands::vigilShow)
                        .then(Commands.m_82129_("hour", IntegerArgumentType.integer(0, 23))
                                .executes(RealmCommands::vigilSet)))
                // The same setting under a plainer name.
                .then(Commands.m_82127_("siegehours").executes(RealmCommands::vigilShow)
                        .then(Commands.m_82129_("hour", IntegerArgumentType.integer(0, 23))
                                .executes(RealmCommands::vigilSet)))
                // Report on captures in progress.
                .then(Commands.m_82127_("siege").executes(c -> {
                    // This branch looks the player up directly rather than through player(), so a
                    // source that is not a player gets the lookup's own error instead of a fail
                    // message.
                    ServerPlayer p = c.getSource().m_81375_();
                    // Each report line goes only to the asking player, as a private system
                    // message.
                    for (Component line : CaptureHud.report(c.getSource().m_81377_(), p)) {
                        p.m_213846_(line);
                    }
                    // Returning 1 tells Brigadier the command succeeded; the handlers below return
                    // 0 through fail() on refusal.
                    return 1;
                }))
                // Penalties carried over from the fall of a realm.
                .then(Commands.m_82127_("attainder").executes(RealmCommands::attainder))
                .then(Commands.m_82127_("penalties").executes(RealmCommands::attainder))
                // The chronicle: the world's record, or one realm's when a realm is named.
                .then(Commands.m_82127_("chronicle")
                        .executes(c -> chronicle(c, null, 1))
                        // A bare page number pages the world's chronicle.
                        .then(Commands.m_82129_("page", IntegerArgumentType.integer(1, 50))
                                .executes(c -> chronicle(c, null, IntegerArgumentType.getInteger(c, "page"))))
                        .then(Commands.m_82129_("realm", StringArgumentType.greedyString())
                                .executes(c -> chronicleNamed(c, StringArgumentType.getString(c, "realm")))))
                .then(Commands.m_82127_("leave").executes(RealmCommands::leave))
                // Dissolving a realm is permanent, so this only asks; /realm dissolve confirm does it.
                .then(Commands.m_82127_("disband").executes(RealmCommands::disband))
                // ── officers ────────────────────────────────────────────────
                .then(Commands.m_82127_("invite")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(RealmCommands::invite)))
                .then(Commands.m_82127_("join")
                        .then(Commands.m_82129_("realm", StringArgumentType.greedyString())
                                .executes(RealmCommands::join)))
                // Members are named, not numbered.
                .then(Commands.m_82127_("kick")
                        .then(Commands.m_82129_("member", StringArgumentType.word())
                                .suggests(RealmCommands::memberNames)
                                .executes(RealmCommands::kick)))
                // ── monarch only ────────────────────────────────────────────
                .then(Commands.m_82127_("transfer")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(RealmCommands::transfer)))
                .then(Commands.m_82127_("color")
                        .then(Commands.m_82129_("hex", StringArgumentType.greedyString())
                                .executes(RealmCommands::color)))
                .then(Commands.m_82127_("rename")
                        .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                .executes(RealmCommands::rename)))
                // How a player's titles are worded: a naming culture and a form. Wording only.
                .then(styleNode("style"))
                .then(styleNode("titlestyle"))
                // ── decrees ─────────────────────────────────────────────────
                // A land-wide proclamation by the crown or a member whose role carries it,
                // limited in length and by a cooldown.
                .then(Commands.m_82127_("proclaim")
                        .then(Commands.m_82129_("message", StringArgumentType.greedyString())
                                .executes(RealmCommands::proclaim)))
                // ── roles ───────────────────────────────────────────────────
                // Roles and the powers they carry, with a few extra verbs under /realm role.
                .then(roleNode("role")
                        .then(Commands.m_82127_("create")
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .executes(RealmCommands::roleCreate)))
                        .then(Commands.m_82127_("delete")
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .executes(RealmCommands::roleDelete)))
                        .then(Commands.m_82127_("who")
                                .then(Commands.m_82129_("member", StringArgumentType.word())
                                        .executes(RealmCommands::roleWho)))
                        .then(Commands.m_82127_("perms").executes(RealmCommands::powers))
                        .then(Commands.m_82127_("perm")
                                .then(Commands.m_82129_("role", StringArgumentType.word())
                                        .then(Commands.m_82129_("power", StringArgumentType.word())
                                                .then(Commands.m_82127_("on").executes(c -> rolePerm(c, true)))
                                                .then(Commands.m_82127_("off").executes(c -> rolePerm(c, false)))))));
        // ── the court ──────────────────────────────────────────────────
        // summon/banish are the same rules as invite/kick. petitions/accept/decline answer
        // the players who /realm apply.
        realm.then(Commands.m_82127_("court")
                .then(Commands.m_82127_("summon")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(RealmCommands::invite)))
                .then(Commands.m_82127_("banish")
                        .then(Commands.m_82129_("member", StringArgumentType.word())
                                .suggests(RealmCommands::memberNames)
                                .executes(RealmCommands::kick)))
                .then(Commands.m_82127_("petitions").executes(RealmCommands::petitionList))
                .then(Commands.m_82127_("accept")
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .executes(c -> petitionAnswer(c, true))))
                .then(Commands.m_82127_("decline")
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .executes(c -> petitionAnswer(c, false))))
                // Same as /realm info for your own realm.
                .then(Commands.m_82127_("list").executes(c -> info(c, null)))
        );
        // Petition to join a realm.
        realm.then(Commands.m_82127_("apply")
                .then(Commands.m_82129_("realm", StringArgumentType.greedyString())
                        .executes(RealmCommands::apply)));
        // The role commands again, under the name "office".
        realm.then(roleNode("office"));
        // ── succession ─────────────────────────────────────────────────
        realm.then(Commands.m_82127_("crown")
                // Hand the crown to another member.
                .then(Commands.m_82127_("abdicate")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(RealmCommands::transfer)))
                // While the ruler is absent, a member may be acclaimed regent.
                .then(Commands.m_82127_("acclaim")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(RealmCommands::acclaim)))
                // The deposed ruler returns and takes the seat back.
                .then(Commands.m_82127_("reclaim").executes(RealmCommands::reclaim))
        );
        // Prices on players' heads.
        realm.then(Commands.m_82127_("bounty")
                .then(Commands.m_82127_("declare")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                // The amount is in gold unless a denomination follows it.
                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1, 100000))
                                        .executes(c -> bountyDeclare(c, "gold"))
                                        .then(Commands.m_82129_("denom", StringArgumentType.word())
                                                .suggests((c, b) -> SharedSuggestionProvider.m_82967_(
                                                        new String[]{"copper", "bronze", "silver", "gold"}, b))
                                                .executes(c -> bountyDeclare(c, StringArgumentType.getString(c, "denom")))))))
                // Withdraw a price you set.
                .then(Commands.m_82127_("revoke")
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .executes(RealmCommands::bountyRevoke)))
                .then(Commands.m_82127_("list").executes(RealmCommands::bountyList))
        );
        // Claim or cede the chunk you stand in.
        realm.then(Commands.m_82127_("land")
                .then(Commands.m_82127_("claim").executes(c -> claim(c, true)))
                .then(Commands.m_82127_("cede").executes(c -> claim(c, false)))
        );
        // Another name for the tier ladder, handled by tiers().
        realm.then(Commands.m_82127_("ranks").executes(RealmCommands::tiers));
        // Same as /realm color.
        realm.then(Commands.m_82127_("banner").then(Commands.m_82129_("hex", StringArgumentType.greedyString())
                .executes(RealmCommands::color)));
        // Dissolving asks first; confirm carries it out within 30 seconds.
        realm.then(Commands.m_82127_("dissolve").executes(c -> disband(c, false))
                .then(Commands.m_82127_("confirm").executes(c -> disband(c, true))));

        // Subcommands contributed by the other parts of the mod.
        WarCommands.contribute(realm);
        // Each contributing module adds its branches to the same root builder, so their literals
        // share the /realm namespace with the ones above.
        DiplomacyCommands.contribute(realm);
        // Government subcommands are attached to the same root as the war and diplomacy ones.
        GovCommands.contribute(realm);
        // Town subcommands join the root here, before registration.
        TownCommands.contribute(realm);
        // Diarchy subcommands are the last to be added to the root.
        DiarchyCommands.contribute(realm);

        // Registration must come last: the dispatcher builds the node from the builder at this
        // call, so anything added to realm afterwards would not be part of the command.
        d.register(realm);
    }

    // ── members ─────────────────────────────────────────────────────────────

    private static int found(CommandContext<CommandSourceStack> ctx, String color) {
        // The guards run cheapest first: player, membership, names, cooldown, seat spacing, alt
        // check, items. Nothing is spent until all of them pass.
        CommandSourceStack src = ctx.getSource();
        // player() returns null for a console or command block rather than throwing, so every such
        // source gets the same "Players only." reply.
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        // Keeps the one-realm-per-player rule: a player who already has a realm is refused before
        // any name is examined.
        if (st.realmOf(p.m_20148_()) != null)
            return fail(src, "You are already in a realm — leave it first.");

        // Both arguments are quoted strings, so names may contain spaces. Trimming means "  Iron
        // Vale " and "Iron Vale" are checked as the same name.
        String name = StringArgumentType.getString(ctx, "name").trim();
        String capital = StringArgumentType.getString(ctx, "capital").trim();
        // The realm name is checked first and the capital only if the name passes, so the reply
        // reports at most one problem, the name's taking precedence.
        String bad = Realms.nameProblem(name);
        if (bad == null) bad = Realms.nameProblem(capital);
        if (bad != null) return fail(src, bad);
        // Only the realm name is checked against existing realms; the capital name is not.
        if (Realms.nameTaken(st, name))
            return fail(src, "A realm named §e" + name + "§c already exists.");
        // A cooldown after founding or dissolving a realm.
        Long lastFounded = st.lastFoundedMs.get(p.m_20148_());
        // The config gives minutes; this converts them to milliseconds for comparison with
        // wall-clock time.
        long coolMs = DrarozaConfig.FOUNDING_COOLDOWN_MINUTES * 60_000L;
        if (lastFounded != null && System.currentTimeMillis() - lastFounded < coolMs) {
            // Rounds the remainder up to whole minutes. With a 30-minute cooldown and 10 min 30 s
            // elapsed, 1,170,000 ms remain; adding 59,999 and dividing by 60,000 gives 20, so the
            // player is told 20 minutes rather than 19.
            long mins = (coolMs - (System.currentTimeMillis() - lastFounded) + 59_999L) / 60_000L;
            return fail(src, "You founded or dissolved a realm too recently. §7" + mins
                    + " minute(s) remain.");
        }
        // The new seat may not crowd another realm's; a hamlet's capital radius is used.
        String crowded = Capacity.seatTooClose(st,
                p.m_9236_().m_46472_().m_135782_().toString(),
                p.m_20183_().m_123341_() >> 4, p.m_20183_().m_123343_() >> 4,
                DrarozaConfig.capitalRadius("hamlet"), null, null);
        // A non-null result is the reason the seat is refused, appended to the refusal.
        if (crowded != null) return fail(src, "You cannot seat a realm here. " + crowded);
        // Suspected alternate accounts may not found a realm.
        String alt = AltWatch.realmRefusal(p, null);
        // The alt check is given no realm id here because a founding has no existing realm to
        // join.
        if (alt != null) return fail(src, alt);
        // The founding cost is checked here and taken only once the founding has succeeded.
        if (!ItemCosts.has(p, DrarozaConfig.FOUNDING_ITEMS))
            return fail(src, "Founding a realm costs §f" + ItemCosts.describe(DrarozaConfig.FOUNDING_ITEMS)
                    + "§c. You still need §f" + ItemCosts.missing(p, DrarozaConfig.FOUNDING_ITEMS) + "§c.");
        // Realms.found signals failure with null. The items have only been checked so far, so a
        // failed founding costs nothing.
        Realm r = Realms.found(st, p, name, capital, color);
        if (r == null) return fail(src, "Could not found the realm.");
        // Consumption follows a successful found(). Moving it above would charge a player for a
        // founding that then fails.
        ItemCosts.consume(p, DrarozaConfig.FOUNDING_ITEMS);
        // The new realm is passed to Upkeep straight after creation, before any announcement.
        Upkeep.touch(st, r);
        // The reply uses r.displayName and r.capital.name as Realms.found stored them, not the raw
        // arguments.
        ok(src, "§6⚑ You found §e" + r.displayName + "§6, seated at §e" + r.capital.name
                + "§6. Long may it stand.");
        // A founding is history: post it to the news feed.
        News.history("✦  A New Realm Arises",
                "**" + r.displayName + "** has been founded by **" + p.m_36316_().getName()
                        + "**. May it endure.", 0x9B59B6);
        // News.told is handed the new realm's id straight after the history post.
        News.told(r.id);
        // Sound a cue for players nearby.
        Cues.near(p, 64, Cues.Cue.FOUNDED);
        // Founding counts as the founder's first deed.
        Epithets.credit(st, r, p.m_20148_(), p.m_36316_().getName(), Epithets.Deed.FOUNDED);
        // Success is reported only after the founder has been credited with the FOUNDED deed.
        return 1;
    }

    /** " §e<epithet>§f" for a person's earned epithet, or "". */
    private static String epithet(RealmState st, UUID u) {
        // The helper depends on Epithets.of returning an empty string, not null, for someone with
        // no epithet.
        String e = Epithets.of(st, u);
        // The leading space and trailing §f let the fragment be appended straight after a name,
        // the colour turning back to white for whatever follows.
        return e.isEmpty() ? "" : " §e" + e + "§f";
    }

    /**
     * With a query the realm is found by name, which also works from the console. Without one the
     * caller's own realm is used, which needs a player.
     */
    private static int info(CommandContext<CommandSourceStack> ctx, String query) {
        CommandSourceStack src = ctx.getSource();
        RealmState st = RealmState.get(src.m_81377_());

        Realm r;
        if (query != null) {
            r = Realms.byName(st, query);
            if (r == null) return fail(src, "No realm named §e" + query + "§c.");
        } else {
            ServerPlayer p = player(src);
            if (p == null) return fail(src, "Players only, or /realm info <realm>.");
            r = st.realmOf(p.m_20148_());
            if (r == null) return fail(src, "You are not in a realm. Use §f/realm found§c or §f/realm info <realm>§c.");
        }

        // The tier is worked out afresh from the realm on each call; nothing here caches it.
        RealmTier tier = RealmTier.of(r);
        ok(src, "§6§l" + r.displayName + " §r" + tier.tag());
        // The ruler, and any co-ruler, with their titles and earned epithets.
        ok(src, "§7Ruler: §f" + Titles.ruler(st, r, r.monarchUuid) + " " + r.monarchName
                + epithet(st, r.monarchUuid)
                + (r.coMonarchUuid != null ? " §7& §f" + Titles.ruler(st, r, r.coMonarchUuid) + " "
                        + r.coMonarchName + epithet(st, r.coMonarchUuid) : ""));
        // Land is shown as used over allowed. A realm holding 12 chunks with a limit of 20 reads
        // "Land: 12/20 chunks".
        ok(src, "§7Members: §f" + r.members.size() + " §8(" + Capacity.activeMembers(r)
                + " active)  §7Towns: §f" + RealmTier.validatedTowns(r)
                + "  §7Land: §f" + r.territory.size() + "/" + Capacity.claimLimit(st, r)
                + " chunks");
        // Shown to members only: unguarded land and settlements that buy no land.
        ServerPlayer self = player(src);
        // The two warnings below are only for the realm's own members. An outsider, or the
        // console, sees neither.
        if (self != null && r.isMember(self.m_20148_())) {
            // Only a positive count of unruled chunks produces a warning; zero prints nothing.
            int wild = Marches.unruledChunks(r);
            if (wild > 0)
                ok(src, "§6⚑ §f" + wild + "§7 of your chunks are §funguarded§7 — no town with a steward "
                        + "covers them. They count for nothing toward rank, and outsiders may break "
                        + "blocks there. §8(" + Marches.commandedSeats(r) + " stewarded town(s))");
            int held = Capacity.settlementsHeld(r);
            int worked = Capacity.settlementsCounted(r);
            // Only the excess is reported. With 5 settlements held and 3 counted, the line reads
            // "2 of your 5 settlements stand unpeopled".
            if (held > worked)
                ok(src, "§6⚑ §f" + (held - worked) + "§7 of your §f" + held
                        + "§7 settlements stand §funpeopled§7 and buy no land. §8(your capital and "
                        + "your towns together may number no more than your active members: §f"
                        + Capacity.activeMembers(r) + "§8)");
        }
        // Tribute both ways is computed first so the line can be skipped when both are zero.
        int owed = Capacity.tributeOwed(st, r);
        int drawn = Capacity.tributeReceived(st, r);
        if (owed > 0 || drawn > 0) {
            StringBuilder tb = new StringBuilder("§7Tribute: ");
            if (drawn > 0) tb.append("§a+").append(drawn).append(" drawn from vassals");
            // The comma is added only when a drawn amount came before. With 4 drawn and 2 owed the
            // line reads "+4 drawn from vassals, -2 owed to your liege".
            if (owed > 0) tb.append(drawn > 0 ? "§7, " : "").append("§c-").append(owed).append(" owed to your liege");
            ok(src, tb.toString());
        }
        ok(src, "§7Capital: §f" + r.capital.name + "  §7Watch: §f" + r.vigilLabel());
        // A realm that is not sovereign has a liege id. If that id no longer resolves to a realm,
        // the raw id is shown instead of a name.
        if (!r.isSovereign()) {
            Realm lg = st.realm(r.liege);
            ok(src, "§7Liege: §f" + (lg != null ? lg.displayName : r.liege));
        }
        if (!r.vassals.isEmpty())
            ok(src, "§7Vassals: §f" + String.join(", ", vassalNames(st, r)));
        // The standing block is shared with the realm-scoped chronicle, so both views show the
        // same penalties and crown state.
        standing(src, r);
        return 1;
    }

    /** The realm's standing: oaths, penalties and the state of its crown. */
    private static void standing(CommandSourceStack src, Realm r) {
        // One timestamp is taken for all the checks below, so a penalty cannot count as active in
        // one line and expired in the next.
        long now = System.currentTimeMillis();
        // The oaths line appears only if either count is positive, and the comma only when both
        // are.
        if (r.oathsKept > 0 || r.oathsBroken > 0) {
            StringBuilder sb = new StringBuilder("§7Oaths: ");
            if (r.oathsKept > 0) sb.append("§a").append(r.oathsKept).append(" kept");
            if (r.oathsBroken > 0)
                sb.append(r.oathsKept > 0 ? "§7, " : "").append("§c").append(r.oathsBroken).append(" broken");
            ok(src, sb.toString());
        }
        // The forsworn and humbled marks are timestamps; they count as active while they lie in
        // the future.
        if (r.forswornUntilMs > now)
            ok(src, "§c⚔ Oathbreaker §7— no ally or vassal need answer their call for "
                    + span(r.forswornUntilMs - now) + ".");
        if (r.humbledUntilMs > now)
            ok(src, "§c⚑ Humbled §7by §f" + r.humbledBy + "§7 for "
                    + span(r.humbledUntilMs - now) + ".");
        if (r.rebellionCrushed) ok(src, "§8⚑ A rebellion of this realm was put down.");
        // A positive delinquencyDays is shown as a warning; zero shows nothing.
        if (r.delinquencyDays > 0)
            ok(src, "§e⌛ Quiet for §f" + r.delinquencyDays + "§e day(s) §8— the crown notices.");
        // A regency is shown with both names: the regent now in the seat and the deposed ruler who
        // may take it back.
        if (r.isRegency())
            ok(src, "§5♛ Regency §7— §f" + r.monarchName + "§7 holds the seat for §f"
                    + r.deposedMonarchName + "§7, who may reclaim it on return.");
        // The interregnum notice reports how long the crown has been unseen and points members to
        // acclaim.
        if (r.inInterregnum(now))
            ok(src, "§5♛ Crown absent §7— the ruler has not been online in "
                    + span(now - r.lastCrownSeenMs()) + ". §8Vassals may renounce freely; a member may be "
                    + "acclaimed regent (§7/realm crown acclaim <player>§8).");
    }

    /** A compact span: "2h", "3d". */
    private static String span(long ms) {
        // Whole hours, rounded down but never below one. 30 minutes shows "1h", 5 h 59 m shows
        // "5h", and 50 hours becomes 50/24 = "2d". Zero or a negative span also shows "1h".
        long h = Math.max(1, ms / 3_600_000L);
        // From 24 hours up the unit changes to days, again rounded down.
        return h >= 24 ? (h / 24) + "d" : h + "h";
    }

    /**
     * Needs no player and no realm, so it also works from the console. It lists every realm's
     * hours.
     */
    private static int vigilShow(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        RealmState st = RealmState.get(src.m_81377_());
        // With no realms there is nothing to list, so it fails rather than printing only the
        // header.
        if (st.realms.isEmpty()) return fail(src, "No realms exist yet.");
        // What siege hours mean, before the list of them.
        ok(src, "§e§lSiege Hours");
        ok(src, "§8A town can only be taken while one of its realm's members is online, "
                + "or during the realm's siege hours. §7/realm siegehours <hour>§8 sets yours.");
        // Iteration follows the realms map, so the order is whatever that map gives, unlike /realm
        // list, which sorts.
        for (Realm r : st.realms.values())
            ok(src, " §f" + r.displayName + " §7— " + r.vigilLabel()
                    + (r.inVigil(System.currentTimeMillis()) ? " §a(open now)" : ""));
        return 1;
    }

    /** Sets the realm's siege hour: the crown only, never during a war it is part of, and not
     *  again within the cooldown. */
    private static int vigilSet(CommandContext<CommandSourceStack> ctx) {
        // This handler and attainder() get the player through a lookup that returns null for other
        // sources, and test that null directly.
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = src.m_230896_();
        if (p == null) return fail(src, "Only a player may set siege hours.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm r = st.realmOf(p.m_20148_());
        if (r == null) return fail(src, "You are not in a realm.");
        // Here the crown means either the monarch or the co-monarch, compared by UUID. Disband,
        // colour and rename instead go through Realms.isMonarch.
        if (!p.m_20148_().equals(r.monarchUuid) && !p.m_20148_().equals(r.coMonarchUuid))
            return fail(src, "Only the crown sets siege hours.");
        long now = System.currentTimeMillis();
        // Every war is scanned. Any war not in the "ended" state blocks the change if the realm is
        // attacker, defender or an ally on either side.
        for (War w : st.wars.values())
            if (!"ended".equals(w.state)
                    && (r.id.equals(w.attackerId) || r.id.equals(w.defenderId)
                        || w.atkAllies.contains(r.id) || w.defAllies.contains(r.id)))
                return fail(src, "Siege hours cannot be moved once war is declared.");
        // A vigilSetMs of zero means the hour was never set, so the first setting skips the
        // cooldown.
        if (r.vigilSetMs > 0 && now - r.vigilSetMs < DrarozaConfig.VIGIL_CHANGE_COOLDOWN_MS)
            return fail(src, "Siege hours were set recently. They may be moved again in "
                    + span(DrarozaConfig.VIGIL_CHANGE_COOLDOWN_MS
                            - (now - r.vigilSetMs)) + ".");
        // The parser already limits the hour to 0–23, so no range check is needed here.
        r.vigilHour = IntegerArgumentType.getInteger(ctx, "hour");
        // The change time is stamped together with the hour, starting the cooldown for the next
        // change.
        r.vigilSetMs = now;
        st.m_77762_();
        // Siege hours are public, so the change is broadcast to every online player rather than
        // only to the realm.
        src.m_81377_().m_6846_().m_240416_(
                Component.m_237113_("§7" + r.displayName + " sets its siege hours to §f"
                        + r.vigilLabel() + "§7."), false);
        return 1;
    }

    /**
     * A null or empty realmName means the world's chronicle; otherwise the realm must resolve by
     * name or the command fails.
     */
    private static int chronicle(CommandContext<CommandSourceStack> ctx, String realmName, int page) {
        CommandSourceStack src = ctx.getSource();
        RealmState st = RealmState.get(src.m_81377_());
        long now = System.currentTimeMillis();
        // Scope to one realm if one is named.
        Realm subject = null;
        if (realmName != null && !realmName.isEmpty()) {
            subject = Realms.byName(st, realmName);
            if (subject == null) return fail(src, "No realm named §e" + realmName + "§c.");
        }
        // Chronicle.read is passed null for the world record, or the realm id to scope it.
        List<Chronicle.Entry> all = Chronicle.read(st, subject == null ? null : subject.id);
        if (all.isEmpty())
            return fail(src, subject == null
                    ? "Nothing has happened yet. Be the first."
                    : "Nothing is recorded of §e" + subject.displayName + "§c.");
        // Eight entries per page.
        final int PER = 8;
        // Page count rounded up: 17 entries give (17 + 7) / 8 = 3 pages.
        int pages = (all.size() + PER - 1) / PER;
        // An out-of-range page is clamped instead of refused. Asking for page 50 of a 3-page
        // chronicle shows page 3.
        page = Math.max(1, Math.min(page, pages));
        ok(src, "§6§l⌘ The Chronicle" + (subject == null ? "" : " §r§7of §f" + subject.displayName)
                + " §8(" + page + "/" + pages + ")");
        if (subject != null) standing(src, subject);
        // Page 3 of 17 entries covers indices 16 up to min(17, 24), so only the one entry at index
        // 16 is shown.
        for (int i = (page - 1) * PER; i < Math.min(all.size(), page * PER); i++) {
            Chronicle.Entry e = all.get(i);
            ok(src, " " + e.colour() + e.text() + " §8" + Chronicle.ago(e.ms(), now));
        }
        // The hint repeats the realm name before the page number, which is the form chronicleNamed
        // splits apart again.
        if (page < pages)
            ok(src, "§8 /realm chronicle " + (subject == null ? "" : subject.displayName + " ")
                    + (page + 1) + " for older deeds.");
        return 1;
    }

    /** A realm name, optionally followed by a page number. */
    private static int chronicleNamed(CommandContext<CommandSourceStack> ctx, String raw) {
        // The realm argument is greedy and takes the rest of the line, so a trailing page number
        // arrives inside the same string and is split off here.
        String name = raw.trim();
        int page = 1;
        // A lastSpace of 0 or below means no space after the first character, so a one-word name
        // is never split.
        int lastSpace = name.lastIndexOf(' ');
        if (lastSpace > 0) {
            String tail = name.substring(lastSpace + 1);
            try {
                int n = Integer.parseInt(tail);
                // Only 1–50 counts as a page. "Iron Vale 3" becomes name "Iron Vale" and page 3.
                // "Vale 99" stays whole as the name, because 99 is out of range.
                if (n >= 1 && n <= 50) { page = n; name = name.substring(0, lastSpace).trim(); }
            } catch (NumberFormatException ignored) { /* not a page — the last word is part of the name */ }
        }
        // The name goes on to chronicle() as it stands, where an unknown name fails with "No realm
        // named".
        return chronicle(ctx, name, page);
    }

    /** The penalties the player carries over from the fall of a realm. */
    private static int attainder(CommandContext<CommandSourceStack> ctx) {
        // Reports only the caller's own penalties; no other player can be named.
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = src.m_230896_();
        if (p == null) return fail(src, "Only a player carries penalties.");
        RealmState st = RealmState.get(src.m_81377_());
        Attainder a = st.attainders.get(p.m_20148_());
        long now = System.currentTimeMillis();
        // A missing record and an expired one give the same all-clear, so an expired attainder
        // left in the map is harmless here.
        if (a == null || a.expired(now)) {
            ok(src, "§aYour name carries nothing. Found where you like.");
            return 1;
        }
        // The fallen realm's name is read from the attainder itself.
        ok(src, "§c§l⚖ Penalties carried over §r§7— from the fall of §f" + a.oldRealmName);
        // The attainder formats its own details against the current time.
        ok(src, "§7" + a.describe(now));
        // Penalties lapse fourteen days after they were stamped.
        ok(src, "§8Found a realm and these follow the crown into it. They lapse in "
                + span(Attainder.ATTAINDER_MS - (now - a.stampedMs)) + ".");
        // Success is reported even though nothing is changed; the command only reads.
        return 1;
    }

    /** A member takes the crown as regent while the ruler is absent. */
    private static int acclaim(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The caller needs only membership. The interregnum is what opens acclamation, not any
        // power.
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm r = st.realmOf(p.m_20148_());
        if (r == null) return fail(src, "You are not in a realm.");
        long now = System.currentTimeMillis();
        // Acclamation is refused unless the realm is in interregnum at this moment.
        if (!r.inInterregnum(now)) {
            long seen = r.lastCrownSeenMs();
            // A lastCrownSeenMs of zero means no sighting was recorded, which gets its own
            // wording; otherwise the reply says how long ago the crown was seen.
            return fail(src, seen == 0L
                    ? "The crown of §e" + r.displayName + "§c is not recorded as absent."
                    : "§e" + r.displayName + "§c has a crown — last seen "
                        + span(now - seen) + " ago. A regent is acclaimed only "
                        + "after a week without one.");
        }
        // The target is resolved as an entity, so only a player currently online can be acclaimed.
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        // Someone outside the realm cannot be acclaimed.
        if (!r.isMember(target.m_20148_())) return fail(src, "A regent must be of the realm.");
        // The sitting monarch cannot be acclaimed over themselves.
        if (target.m_20148_().equals(r.monarchUuid)) return fail(src, "They already wear it.");
        // Remember whom the seat is held for; a later regency does not overwrite it.
        if (r.deposedMonarchUuid == null) {
            // The absent ruler is recorded only if no one is already recorded, so a second regent
            // taking over still holds the seat for the original ruler.
            r.deposedMonarchUuid = r.monarchUuid;
            r.deposedMonarchName = r.monarchName;
        }
        // Only the monarch fields change; any co-monarch stays as before.
        r.monarchUuid = target.m_20148_();
        r.monarchName = target.m_36316_().getName();
        // Joining crownHistory is what later shields this player from being banished by a regent.
        r.crownHistory.add(target.m_20148_());
        // Realms.crownTaken is told the realm and the new holder after the fields are updated.
        Realms.crownTaken(st, r, target.m_20148_());
        st.m_77762_();
        // The regency is recorded in the chronicle under RISE, as is a reclaim.
        Chronicle.proclaim(st, Chronicle.RISE, r.id, r.monarchName
                + " was acclaimed regent of " + r.displayName
                + " while " + r.deposedMonarchName + " is away.");
        // The broadcast goes to every online player, not just the realm.
        src.m_81377_().m_6846_().m_240416_(Component.m_237113_("§6♛ §e"
                + r.monarchName + "§6 is acclaimed regent of §e" + r.displayName
                + "§6 in the absence of §e" + r.deposedMonarchName + "§6."), false);
        return 1;
    }

    /** The deposed ruler returns and takes the seat back from the regent. */
    private static int reclaim(CommandContext<CommandSourceStack> ctx) {
        // The reverse of acclaim: the recorded ruler takes the seat back from whoever holds it.
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm r = st.realmOf(p.m_20148_());
        if (r == null) return fail(src, "You are not in a realm.");
        // Fails unless the realm is currently a regency.
        if (!r.isRegency())
            return fail(src, "§e" + r.displayName + "§c is under no regency.");
        // Only the player whose UUID acclaim stored may reclaim; any other member is refused with
        // that player's name.
        if (!p.m_20148_().equals(r.deposedMonarchUuid))
            return fail(src, "Only §e" + r.deposedMonarchName + "§c may reclaim this seat.");
        // The regent's name is kept before the fields are overwritten, for the chronicle line.
        String regent = r.monarchName;
        r.monarchUuid = p.m_20148_();
        r.monarchName = p.m_36316_().getName();
        // Clearing the deposed fields resets the record, so a later acclamation stores the ruler
        // afresh, since acclaim fills them only when the UUID is null.
        r.deposedMonarchUuid = null;
        r.deposedMonarchName = "";
        st.m_77762_();
        Chronicle.proclaim(st, Chronicle.RISE, r.id, r.monarchName
                + " returned and reclaimed the seat of " + r.displayName
                + " from the regent " + regent + ".");
        // Announced to every online player, like the acclamation itself.
        src.m_81377_().m_6846_().m_240416_(Component.m_237113_("§6♛ §e"
                + r.monarchName + "§6 has returned and reclaimed §e" + r.displayName + "§6."), false);
        return 1;
    }

    /**
     * Needs no player; anyone, including the console, may list realms.
     */
    private static int list(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        RealmState st = RealmState.get(src.m_81377_());
        if (st.realms.isEmpty()) return fail(src, "No realms exist yet.");
        // Highest tier first, then by member count.
        List<Realm> rs = new ArrayList<>(st.realms.values());
        rs.sort((a, b) -> {
            int ta = RealmTier.of(a).ordinal(), tb = RealmTier.of(b).ordinal();
            // Higher tier ordinal comes first; ties go to the realm with more members. Tiers 3 and
            // 1 give tb - ta = -2 for (a at 3, b at 1), so a sorts ahead.
            return tb != ta ? tb - ta : b.members.size() - a.members.size();
        });
        ok(src, "§e§lRealms §7(" + rs.size() + ")");
        for (Realm r : rs) {
            RealmTier t = RealmTier.of(r);
            // Each line ends with member and chunk counts, as in "(4m, 12c)".
            ok(src, " " + t.color + t.sym + " §f" + r.displayName
                    + " §7— " + Titles.ruler(st, r, r.monarchUuid) + " " + r.monarchName
                    + " §8(" + r.members.size() + "m, " + r.territory.size() + "c)");
        }
        return 1;
    }

    /** The tier ladder, with every requirement. */
    private static int tiers(CommandContext<CommandSourceStack> ctx) {
        // A static listing; it needs no player or realm state.
        CommandSourceStack src = ctx.getSource();
        ok(src, "§e§lTier ladder §7(members / towns / chunks / capital / vassals)");
        for (RealmTier t : RealmTier.values()) {
            // Tiers not marked real are left off the ladder.
            if (!t.real) continue;
            ok(src, " " + t.color + t.sym + " " + t.label + " §7— §f"
                    + t.reqMembers + " / " + t.reqTowns + " / " + t.reqChunks
                    + " / cap" + t.reqCap + " / " + t.reqVassals + " vassals");
        }
        return 1;
    }

    /** Claim or unclaim the chunk the player is standing in. */
    private static int claim(CommandContext<CommandSourceStack> ctx, boolean add) {
        // One handler serves both claiming and releasing, chosen by add. Both need the claim
        // power.
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm r = st.realmOf(p.m_20148_());
        if (r == null) return fail(src, "You are not in a realm.");
        // The claim power gates release as well as claiming.
        if (!Realms.can(r, p.m_20148_(), Realms.P_CLAIM))
            return fail(src, "You lack the §fclaim§c power in your realm.");

        // The dimension is stored as its resource location string, so claims in different
        // dimensions at the same coordinates stay apart.
        String dim = p.m_9236_().m_46472_().m_135782_().toString();
        // Shifting right by 4 turns block coordinates into chunk coordinates. Block x 37 gives
        // chunk 2, and block x -1 gives chunk -1, where dividing by 16 would give 0.
        int cx = p.m_20183_().m_123341_() >> 4, cz = p.m_20183_().m_123343_() >> 4;
        ChunkRef here = new ChunkRef(dim, cx, cz);

        if (add) {
            // Capacity.check returns a gate that either allows the claim or carries the reason it
            // is refused; the reason is passed on as it stands.
            Capacity.Gate gate = Capacity.check(st, r, dim, cx, cz);
            if (!gate.ok()) return fail(src, gate.reason());

            // Claims cost items, and more on the frontier.
            List<DrarozaConfig.Cost> bill = claimBill(r, dim, cx, cz);
            if (!ItemCosts.has(p, bill))
                return fail(src, "Claiming this chunk costs §f" + ItemCosts.describe(bill)
                        + "§c. You still need §f" + ItemCosts.missing(p, bill) + "§c.");
            // Items are taken only after every check has passed, and just before the chunk is
            // added.
            ItemCosts.consume(p, bill);
            // The count shown after the claim comes from Capacity.claimed, read after this add.
            r.territory.add(here);
            st.m_77762_();
            ok(src, "§aClaimed chunk §f(" + cx + ", " + cz + ")§a for §e" + r.displayName
                    + "§a. §7(" + Capacity.claimed(r) + "/" + Capacity.claimLimit(st, r) + ")");
        } else {
            // While the realm is sealed (lockdown), only officers may release land.
            if (r.lockdown && !Realms.isOfficer(r, p.m_20148_()))
                return fail(src, "The realm is sealed: only the crown, stewards and members whose role grants claim may release land.");
            // Matching is by dimension and coordinates, not by ChunkRef equality. removeIf reports
            // whether anything was removed, which tells "not ours" apart.
            boolean present = r.territory.removeIf(c -> c.dimension.equals(dim) && c.x == cx && c.z == cz);
            if (!present) return fail(src, "Your realm does not claim this chunk.");
            st.m_77762_();
            ok(src, "§7Released chunk §f(" + cx + ", " + cz + ")§7.");
        }
        return 1;
    }

    /** What claiming this chunk costs the realm: the base cost, multiplied on the frontier. */
    public static List<DrarozaConfig.Cost> claimBill(Realm r, String dim, int cx, int cz) {
        // Every item count is multiplied on the frontier. A base of 4 of an item with a multiplier
        // of 3 bills 12 there and 4 elsewhere.
        int mult = Capacity.isFrontier(r, dim, cx, cz)
                ? DrarozaConfig.FRONTIER_MULTIPLIER : 1;
        // A new list of new Cost records is built, so the configured base cost is not changed by
        // the multiplier.
        List<DrarozaConfig.Cost> bill = new ArrayList<>();
        for (DrarozaConfig.Cost c : DrarozaConfig.CLAIM_BASE_COST)
            bill.add(new DrarozaConfig.Cost(c.item(), c.count() * mult));
        return bill;
    }

    /**
     * Any member but the monarch may leave; the monarch must pass the crown or dissolve the realm.
     */
    private static int leave(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm r = st.realmOf(p.m_20148_());
        if (r == null) return fail(src, "You are not in a realm.");
        if (Realms.isMonarch(r, p.m_20148_()))
            return fail(src, "A monarch cannot leave — use §f/realm transfer§c or §f/realm disband§c.");
        // Realms.removeMember carries out the departure; this handler only checks and replies.
        Realms.removeMember(st, r, p.m_20148_());
        ok(src, "§7You have left §e" + r.displayName + "§7.");
        return 1;
    }

    /** When each player last asked to dissolve their realm; the confirm must follow within
     *  30 seconds. */
    private static final Map<UUID, Long> DISSOLVE_ASKED = new HashMap<>();

    /**
     * Bare /realm disband only asks, because it passes confirm = false; only /realm dissolve
     * confirm carries the dissolution out.
     */
    private static int disband(CommandContext<CommandSourceStack> ctx) {
        return disband(ctx, false);
    }
    /**
     * Both the ask and the confirm run every check, so a realm that goes to war between the two is
     * still refused at the confirm.
     */
    private static int disband(CommandContext<CommandSourceStack> ctx, boolean confirm) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm r = st.realmOf(p.m_20148_());
        if (r == null) return fail(src, "You are not in a realm.");
        if (!Realms.isMonarch(r, p.m_20148_()))
            return fail(src, "Only the monarch may disband the realm.");
        // A regent is refused even though Realms.isMonarch passed.
        if (r.isRegency())
            return fail(src, "You hold this seat as regent for §e" + r.deposedMonarchName
                    + "§c. A regent cannot dissolve the realm.");
        // Only wars where this realm is attacker or defender block dissolving; being an ally does
        // not.
        for (War w : st.wars.values())
            if (!"ended".equals(w.state)
                    && (r.id.equals(w.attackerId) || r.id.equals(w.defenderId)))
                return fail(src, "§cYou cannot disband while at war — §f/realm surrender§c first.");
        String name = r.displayName;
        long now = System.currentTimeMillis();
        if (!confirm) {
            // The ask only stamps the time and explains; nothing in the realm changes.
            DISSOLVE_ASKED.put(p.m_20148_(), now);
            ok(src, "§c⚠ This dissolves §e" + name + "§c for good: its land, towns, roles and "
                    + "members are all released, and nothing brings it back. §7To do it, type "
                    + "§f/realm dissolve confirm§7 within 30 seconds.");
            return 1;
        }
        // The stamp is removed before the time check, so one ask allows one confirm attempt.
        // Asking at t and confirming at t + 31 s fails and needs a fresh ask.
        Long asked = DISSOLVE_ASKED.remove(p.m_20148_());
        if (asked == null || now - asked > 30_000L)
            return fail(src, "Type §f/realm dissolve§c first; then §f/realm dissolve confirm§c "
                    + "within 30 seconds.");
        // Realms.disband does all the work; this handler sends no message of its own after it.
        Realms.disband(st, r);
        return 1;
    }

    /**
     * Reached from /realm invite and /realm court summon, so both follow these rules.
     */
    private static int invite(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm r = st.realmOf(p.m_20148_());
        if (r == null) return fail(src, "You are not in a realm.");
        if (!Realms.can(r, p.m_20148_(), Realms.P_INVITE))
            return fail(src, "You lack the §finvite§c power.");
        // The target is an entity argument, so only an online player can be invited.
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        if (st.realmOf(target.m_20148_()) != null)
            return fail(src, "§e" + target.m_36316_().getName() + "§c is already in a realm.");
        // Invites are stored as UUID strings, the same form join and apply compare against.
        r.invites.add(target.m_20148_().toString());
        st.m_77762_();
        ok(src, "§aInvited §e" + target.m_36316_().getName() + "§a to §e" + r.displayName + "§a.");
        // The invitee is told the exact join command, with the realm's current display name.
        target.m_213846_(Component.m_237113_("§6You are invited to join §e" + r.displayName
                + "§6 — §f/realm join " + r.displayName));
        return 1;
    }

    /**
     * Needs an invitation on the realm. join does not look at petitions; accepting one for an
     * offline player leaves an invite instead.
     */
    private static int join(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        if (st.realmOf(p.m_20148_()) != null)
            return fail(src, "You are already in a realm.");
        // The greedy argument lets a multi-word realm name be typed without quotes.
        Realm r = Realms.byName(st, StringArgumentType.getString(ctx, "realm"));
        if (r == null) return fail(src, "No such realm.");
        // The check is against the UUID string stored by invite or by an accepted petition.
        if (!r.invites.contains(p.m_20148_().toString()))
            return fail(src, "You have not been invited to §e" + r.displayName + "§c.");
        // The alt check here is given the realm id, unlike at founding, where there is no realm
        // yet.
        String alt = AltWatch.realmRefusal(p, r.id);
        if (alt != null) return fail(src, alt);
        // Realms.addMember gets the player's current name together with the UUID.
        Realms.addMember(st, r, p.m_20148_(), p.m_36316_().getName());
        ok(src, "§aYou join §e" + r.displayName + "§a.");
        return 1;
    }

    /**
     * Reached from /realm kick and /realm court banish.
     */
    private static int kick(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm r = st.realmOf(p.m_20148_());
        if (r == null) return fail(src, "You are not in a realm.");
        if (!Realms.can(r, p.m_20148_(), Realms.P_KICK))
            return fail(src, "You lack the §fkick§c power.");
        // Resolved by name against this realm's roster only.
        Member target = memberNamed(r, StringArgumentType.getString(ctx, "member"));
        if (target == null)
            return fail(src, "No member of your realm is called §e"
                    + StringArgumentType.getString(ctx, "member") + "§c.");
        // The monarch can never be removed this way.
        if (Realms.isMonarch(r, target.uuid)) return fail(src, "You cannot kick the monarch.");
        // A regent may not banish anyone who has worn this crown.
        if (r.isRegency() && r.crownHistory.contains(target.uuid))
            return fail(src, "§e" + target.name + "§c has worn this crown. A regent cannot banish them.");
        // Removal is done by Realms.removeMember, the same call leave() uses.
        Realms.removeMember(st, r, target.uuid);
        ok(src, "§7Kicked §e" + target.name + "§7 from §e" + r.displayName + "§7.");
        // The lookup gives null for an offline player, who gets no notice.
        ServerPlayer gone = src.m_81377_().m_6846_().m_11259_(target.uuid);
        if (gone != null) gone.m_213846_(
                Component.m_237113_("§cYou have been banished from §e" + r.displayName + "§c."));
        return 1;
    }

    /**
     * Reached from /realm transfer and /realm crown abdicate.
     */
    private static int transfer(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm r = st.realmOf(p.m_20148_());
        if (r == null) return fail(src, "You are not in a realm.");
        // Compared with monarchUuid directly, so a co-monarch cannot pass the crown.
        if (!p.m_20148_().equals(r.monarchUuid)) return fail(src, "Only the monarch may transfer the crown.");
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        // The heir must be an online player who is already a member; the old monarch stays a
        // member.
        if (!r.isMember(target.m_20148_())) return fail(src, "The heir must be a member of your realm.");
        r.monarchUuid = target.m_20148_();
        r.monarchName = target.m_36316_().getName();
        // The new ruler is recorded among those who have worn the crown.
        r.crownHistory.add(target.m_20148_());
        // The same crownTaken step as acclamation, after the fields are set.
        Realms.crownTaken(st, r, target.m_20148_());
        st.m_77762_();
        ok(src, "§6The crown of §e" + r.displayName + "§6 passes to §e" + r.monarchName + "§6.");
        return 1;
    }

    /**
     * Reached from /realm color and /realm banner.
     */
    private static int color(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm r = st.realmOf(p.m_20148_());
        if (r == null) return fail(src, "You are not in a realm.");
        if (!Realms.isMonarch(r, p.m_20148_()))
            return fail(src, "Only the monarch may recolour the realm.");
        String hex = StringArgumentType.getString(ctx, "hex");
        // matches() tests the whole string: an optional # and exactly six hex digits. "8a2be2" is
        // accepted and stored as "#8a2be2"; "#FFF" and "8a2be2 " are refused.
        if (!hex.matches("#?[0-9a-fA-F]{6}"))
            return fail(src, "Give a hex colour like §f#8a2be2§c.");
        // The stored colour always starts with #, whichever form was typed.
        r.color = hex.startsWith("#") ? hex : "#" + hex;
        st.m_77762_();
        ok(src, "§aRealm colour set to §f" + r.color + "§a.");
        return 1;
    }

    /** The style command: a naming culture, a form, or both. */
    private static LiteralArgumentBuilder<CommandSourceStack> styleNode(String name) {
        // Culture keys, plus the two forms, which may be given alone.
        SuggestionProvider<CommandSourceStack> cultures = (c, b) -> {
            // Suggestions for the first word offer both kinds of value, since style() accepts a
            // culture or a form there.
            List<String> keys = new ArrayList<>();
            for (Titles.Culture k : Titles.cultures()) keys.add(k.key());
            keys.add("masculine"); keys.add("feminine");
            // The suggestions are filtered against what has been typed so far.
            return SharedSuggestionProvider.m_82970_(keys, b);
        };
        // The second word can only be a form, so only the two forms are suggested.
        SuggestionProvider<CommandSourceStack> forms = (c, b) ->
                SharedSuggestionProvider.m_82970_(List.of("masculine", "feminine"), b);
        // Called twice, for "style" and "titlestyle", giving two names the same handlers.
        return Commands.m_82127_(name)
                .executes(RealmCommands::styleShow)
                .then(Commands.m_82129_("a", StringArgumentType.word()).suggests(cultures)
                        .executes(c -> style(c, StringArgumentType.getString(c, "a"), null))
                        .then(Commands.m_82129_("b", StringArgumentType.word()).suggests(forms)
                                .executes(c -> style(c, StringArgumentType.getString(c, "a"),
                                        StringArgumentType.getString(c, "b")))));
    }

    /** A sample of a culture's rank words in a form, with its steward's title. */
    private static String preview(Titles.Culture c, boolean fem) {
        // The steward title is shown after the four ranks, in the same form.
        return c.word(Titles.LORD, fem) + " · " + c.word(Titles.COUNT, fem) + " · "
                + c.word(Titles.KING, fem) + " · " + c.word(Titles.EMPEROR, fem)
                + " §8(steward: " + c.word(Titles.STEWARD, fem) + ")";
    }

    /** The player's own style, then a button for every culture, grouped by region, and the
     *  two forms. */
    private static int styleShow(CommandContext<CommandSourceStack> ctx) {
        // Purely informational; it reads the caller's style and changes nothing.
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());

        // Culture and form are read separately, so each can be changed without the other.
        Titles.Culture mine = Titles.cultureOf(st, p.m_20148_());
        boolean fem = Titles.feminine(st, p.m_20148_());
        ok(src, "§6⚜ Your style: §e" + mine.label() + "§6, "
                + (fem ? "feminine" : "masculine") + " §7— " + preview(mine, fem));

        // Rows are grouped by comparing each culture's region with the one before. This relies on
        // cultures arriving grouped; a region that reappears later starts another row.
        String region = null;
        MutableComponent row = null;
        for (Titles.Culture k : Titles.cultures()) {
            if (!k.region().equals(region)) {
                // The finished row is sent before a new one starts. It is copied to a final local
                // so the message supplier can capture it.
                if (row != null) { MutableComponent done = row; src.m_288197_(() -> done, false); }
                region = k.region();
                row = Component.m_237113_("§7" + region + ": ");
            }
            // Gold marks the culture in use; the preview is on the hover.
            row.m_7220_(Chat.button(k.label(), "/realm style " + k.key(), preview(k, fem),
                    k.key().equals(mine.key()) ? ChatFormatting.GOLD : ChatFormatting.GRAY))
                    .m_7220_(Component.m_237113_(" "));
        }
        // The last row is flushed after the loop. row is null only if there are no cultures at
        // all.
        if (row != null) { MutableComponent done = row; src.m_288197_(() -> done, false); }

        // The two form buttons run the form-only style command, which keeps the current culture.
        src.m_288197_(() -> Chat.row("§7Form:",
                Chat.button("masculine", "/realm style masculine", "King, Duke, Lord ...", ChatFormatting.AQUA),
                Chat.button("feminine", "/realm style feminine", "Queen, Duchess, Lady ...", ChatFormatting.LIGHT_PURPLE)), false);
        ok(src, "§8A style changes only the WORDING of the rank your realm has earned, never the "
                + "rank itself.");
        return 1;
    }

    /** Set the style by either dimension: a culture key alone changes words and keeps your
     *  form; "masculine"/"feminine" alone swaps the form and keeps your culture. */
    private static int style(CommandContext<CommandSourceStack> ctx, String a, String b) {
        // The first word is tried as a culture, then as a form; the second word is only ever a
        // form.
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        UUID u = p.m_20148_();

        // A culture key takes precedence. If a key ever equalled "masculine" or "feminine" it
        // would be read as a culture.
        Titles.Culture c = Titles.culture(a);
        boolean fem;
        if (c != null) {
            if (b != null && Titles.form(b) == null) return fail(src, "A form is §fmasculine§c or §ffeminine§c.");
            // With only a culture the current form is kept. "/realm style nordic feminine", given
            // a culture of that key, sets both.
            fem = b == null ? Titles.feminine(st, u) : "feminine".equals(Titles.form(b));
        } else if (Titles.form(a) != null && b == null) {
            c = Titles.cultureOf(st, u);
            fem = "feminine".equals(Titles.form(a));
        } else {
            return fail(src, "No culture called §f" + a + "§c. §f/realm style§c lists them all.");
        }

        // Both parts are saved together, even when only one of them changed.
        Titles.setStyle(st, u, c, fem);
        // The tab-list name is refreshed at once so the new wording shows without a reconnect.
        p.refreshTabListName();
        ok(src, "§6⚜ Your titles now read in §e" + c.label() + "§6, "
                + (fem ? "feminine" : "masculine") + " §7— " + preview(c, fem));
        return 1;
    }

    // ── decrees ───────────────────────────────────────────────────────────────

    /** When each realm last proclaimed, keyed by realm id, in memory. */
    private static final Map<String, Long> LAST_DECREE = new HashMap<>();

    /** The crown, or a member whose role carries the proclaim power, announces a line to every
     *  player and to the chronicle. */
    private static int proclaim(CommandContext<CommandSourceStack> ctx) {
        // The proclaim power decides; the refusal says the crown holds it, while the check itself
        // is Realms.can.
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm r = st.realmOf(p.m_20148_());
        if (r == null) return fail(src, "You are not in a realm.");
        if (!Realms.can(r, p.m_20148_(), Realms.P_PROCLAIM))
            return fail(src, "Only the crown, or a member whose role has the §fproclaim§c power, "
                    + "may issue a decree.");
        // Formatting codes are stripped from the message.
        String msg = StringArgumentType.getString(ctx, "message").replace("§", "").trim();
        // A message made only of section signs and spaces is empty after cleaning, so it is
        // refused.
        if (msg.isEmpty()) return fail(src, "Proclaim what?");
        int max = DrarozaConfig.PROCLAIM_MAX_CHARS;
        // The length is measured after cleaning and trimming, so colour codes do not count toward
        // the limit.
        if (msg.length() > max) return fail(src, "A decree is at most " + max + " characters.");
        long now = System.currentTimeMillis();
        Long last = LAST_DECREE.get(r.id);
        long wait = DrarozaConfig.PROCLAIM_COOLDOWN_MS;
        // The wait is reported in whole minutes, rounded down but never below one. With a
        // 10-minute cooldown and 9.5 minutes gone, 30 s remain and the reply says 1 min.
        if (last != null && now - last < wait)
            return fail(src, "The heralds are still abroad with the last decree. §7Again in "
                    + Math.max(1, (wait - (now - last)) / 60_000L) + " min.");
        // The time is recorded before the broadcast, so a second decree straight after is caught
        // by the cooldown.
        LAST_DECREE.put(r.id, now);

        // The speaker's rank title goes in front of the name when there is one; an empty title
        // leaves just the name.
        String rank = Titles.of(st, r, p.m_20148_());
        String who = (rank.isEmpty() ? "" : rank + " ") + p.m_36316_().getName();
        src.m_81377_().m_6846_().m_240416_(
                Component.m_237113_("§6📜 §e" + r.displayName + "§6 proclaims: §f" + msg + " §8— " + who), false);
        // The decree cue is played for all players, matching the world-wide broadcast.
        Cues.toAll(Cues.Cue.DECREE);
        // The chronicle copy uses double-asterisk bold, like the news posts, rather than section
        // codes.
        Chronicle.proclaim(st, Chronicle.DECREE, r.id,
                "**" + r.displayName + "** proclaims: " + msg + " — " + who);
        return 1;
    }

    /** The monarch renames the realm; the name is checked like a founding name. */
    private static int rename(CommandContext<CommandSourceStack> ctx) {
        // Only the display name changes; the realm id and the capital are left as they are.
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm r = st.realmOf(p.m_20148_());
        if (r == null) return fail(src, "You are not in a realm.");
        if (!Realms.isMonarch(r, p.m_20148_()))
            return fail(src, "Only the monarch may rename the realm.");
        String name = StringArgumentType.getString(ctx, "name").trim();
        // A new name passes the same name check as at founding.
        String bad = Realms.nameProblem(name);
        if (bad != null) return fail(src, bad);
        // nameTaken is checked against every realm, the caller's own included.
        if (Realms.nameTaken(st, name)) {
            return fail(src, "A realm named §e" + name + "§c already exists.");
        }
        r.displayName = name;
        st.m_77762_();
        ok(src, "§aRealm renamed to §e" + name + "§a.");
        return 1;
    }

    // ── roles ────────────────────────────────────────────────────────────────
    // Members with the manage_roles power create roles, give them powers and appoint members.

    /** The player's own realm, if they may manage roles in it; otherwise reports why and
     *  returns null. */
    private static Realm roleManagerRealm(CommandSourceStack src) {
        // On any refusal the message is already sent, so callers just return 0 when they get null.
        ServerPlayer p = player(src);
        if (p == null) { fail(src, "Players only."); return null; }
        RealmState st = RealmState.get(src.m_81377_());
        Realm r = st.realmOf(p.m_20148_());
        if (r == null) { fail(src, "You are not in a realm."); return null; }
        if (!Realms.can(r, p.m_20148_(), Realms.P_MANAGE_ROLES)) {
            fail(src, "You lack the §fmanage_roles§c power."); return null;
        }
        return r;
    }

    /**
     * Reached from /realm role create and from "found" under both role and office.
     */
    private static int roleCreate(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        Realm r = roleManagerRealm(src);
        if (r == null) return 0;
        String name = StringArgumentType.getString(ctx, "name");
        // findRole is asked for the typed name; any hit counts as a clash.
        if (Realms.findRole(r, name) != null)
            return fail(src, "A role named §e" + name + "§c already exists.");
        // At most 24 roles per realm.
        if (r.roles.size() >= Realms.MAX_ROLES) return fail(src, "Your realm already has the most roles it may: " + Realms.MAX_ROLES + ".");
        // Role names go through the same name check as realm names.
        String bad = Realms.nameProblem(name);
        if (bad != null) return fail(src, bad);
        // The role is keyed by the name exactly as typed, and starts as a new Role with that name.
        r.roles.put(name, new Role(name));
        RealmState.get(src.m_81377_()).m_77762_();
        ok(src, "§aCreated role §e" + name + "§a. Grant it powers with "
                + "§f/realm role grant " + name + " <power>§a, then §f/realm role appoint "
                + name + " <player>§a.");
        return 1;
    }

    /**
     * Reached from /realm role delete and from "dissolve" under both role nodes.
     */
    private static int roleDelete(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        Realm r = roleManagerRealm(src);
        if (r == null) return 0;
        // findRole gives the key as stored; the containsKey check makes sure it is a key of the
        // role table.
        String name = Realms.findRole(r, StringArgumentType.getString(ctx, "name"));
        if (name == null || !r.roles.containsKey(name))
            return fail(src, "No role named §e" + StringArgumentType.getString(ctx, "name") + "§c.");
        // The role everyone holds cannot be deleted.
        if (r.roles.get(name).everyone)
            return fail(src, "The commons is everyone's role; untick its powers instead.");
        // The role leaves the table and every member's list, so no member is left holding a name
        // that no longer exists.
        r.roles.remove(name);
        for (Member m : r.members.values()) m.roles.remove(name);
        RealmState.get(src.m_81377_()).m_77762_();
        ok(src, "§7Deleted role §e" + name + "§7.");
        return 1;
    }

    /**
     * Any member may look; manage_roles is not needed.
     */
    private static int roleList(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        Realm r = RealmState.get(src.m_81377_()).realmOf(p.m_20148_());
        if (r == null) return fail(src, "You are not in a realm.");
        // An empty table is reported as a failure rather than an empty list.
        if (r.roles.isEmpty()) return fail(src, "Your realm has no custom roles yet.");
        ok(src, "§e§lRoles");
        for (Role role : r.roles.values()) {
            // Each role shows its powers joined by commas, or "no powers".
            ok(src, " §f" + role.name + " §7— "
                    + (role.perms.isEmpty() ? "no powers" : String.join(", ", role.perms)));
        }
        return 1;
    }

    /**
     * The shared role verbs, built once per literal. "role" adds create, delete, who, perms and
     * perm on top; "office" has only these.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> roleNode(String literal) {
        return Commands.m_82127_(literal)
                .then(Commands.m_82127_("found")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .executes(RealmCommands::roleCreate)))
                .then(Commands.m_82127_("dissolve")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .executes(RealmCommands::roleDelete)))
                .then(Commands.m_82127_("list").executes(RealmCommands::roleList))
                .then(Commands.m_82127_("powers").executes(RealmCommands::powers))
                // What a member may do and which roles they hold.
                .then(Commands.m_82127_("info")
                        .then(Commands.m_82129_("member", StringArgumentType.word())
                                .executes(RealmCommands::roleWho)))
                .then(Commands.m_82127_("grant")
                        .then(Commands.m_82129_("role", StringArgumentType.word())
                                .then(Commands.m_82129_("power", StringArgumentType.word())
                                        .executes(c -> rolePerm(c, true)))))
                .then(Commands.m_82127_("revoke")
                        .then(Commands.m_82129_("role", StringArgumentType.word())
                                .then(Commands.m_82129_("power", StringArgumentType.word())
                                        .executes(c -> rolePerm(c, false)))))
                // Members are picked by name.
                .then(Commands.m_82127_("appoint")
                        .then(Commands.m_82129_("role", StringArgumentType.word())
                                .then(Commands.m_82129_("member", StringArgumentType.word())
                                        .suggests(RealmCommands::memberNames)
                                        .executes(RealmCommands::roleGrant))))
                .then(Commands.m_82127_("dismiss")
                        .then(Commands.m_82129_("role", StringArgumentType.word())
                                .then(Commands.m_82129_("member", StringArgumentType.word())
                                        .suggests(RealmCommands::memberNames)
                                        .executes(RealmCommands::roleRevoke))))
                .then(Commands.m_82127_("rename")
                        .then(Commands.m_82129_("role", StringArgumentType.word())
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .executes(RealmCommands::roleRename))));
    }

    /**
     * Serves grant/revoke and the perm on/off form. Powers are lowercased; the role is found
     * through findRole.
     */
    private static int rolePerm(CommandContext<CommandSourceStack> ctx, boolean on) {
        CommandSourceStack src = ctx.getSource();
        Realm r = roleManagerRealm(src);
        if (r == null) return 0;
        String asked = StringArgumentType.getString(ctx, "role");
        String roleName = Realms.findRole(r, asked);
        String power = StringArgumentType.getString(ctx, "power").toLowerCase(Locale.ROOT);
        Role role = roleName == null ? null : r.roles.get(roleName);
        if (role == null) return fail(src, "No role named §e" + asked + "§c.");
        // An unknown power is checked against member names first, to catch a user who meant
        // appoint or dismiss.
        if (!Realms.POWERS.contains(power)) {
            // A member's name given where a power belongs: point to appoint/dismiss instead.
            for (Member m : r.members.values()) {
                // Member names are compared ignoring case, against the lowercased word.
                if (m.name != null && m.name.equalsIgnoreCase(power)) {
                    return fail(src, "To put §e" + m.name + "§c in a role: §f/realm role "
                            + (on ? "appoint " : "dismiss ") + roleName + " " + m.name
                            + "§c. (grant and revoke give a role a power.)");
                }
            }
            // Otherwise the reply lists every known power.
            return fail(src, "Unknown power §e" + power + "§c. One of: §f"
                    + String.join(", ", Realms.POWERS));
        }
        // A non-monarch may only grant powers they hold themselves.
        ServerPlayer actor = player(src);
        // Only granting is limited by the actor's own powers; a role manager may remove any power.
        // The monarch may grant anything.
        if (on && actor != null && !Realms.isMonarch(r, actor.m_20148_())
                && !Realms.can(r, actor.m_20148_(), power))
            return fail(src, "You may only grant powers you hold yourself; §f" + power
                    + "§c is the crown's to give.");
        // Removing a power the role never had still reports success.
        if (on) role.perms.add(power); else role.perms.remove(power);
        RealmState.get(src.m_81377_()).m_77762_();
        ok(src, "§a" + (on ? "Granted" : "Removed") + " §f" + power + "§a "
                + (on ? "to" : "from") + " role §e" + roleName + "§a.");
        return 1;
    }

    /** Appoint a member to a role. */
    private static int roleGrant(CommandContext<CommandSourceStack> ctx) {
        // Reached from appoint under both role nodes.
        CommandSourceStack src = ctx.getSource();
        Realm r = roleManagerRealm(src);
        if (r == null) return 0;
        String roleName = Realms.findRole(r, StringArgumentType.getString(ctx, "role"));
        if (roleName == null)
            return fail(src, "No role named §e" + StringArgumentType.getString(ctx, "role") + "§c.");
        // The everyone role cannot be appointed, since all members already hold it.
        if (r.roles.get(roleName).everyone)
            return fail(src, "Everyone in the realm already holds §e" + roleName + "§c.");
        Member m = memberNamed(r, StringArgumentType.getString(ctx, "member"));
        if (m == null)
            return fail(src, "No member of your realm is called §e"
                    + StringArgumentType.getString(ctx, "member") + "§c.");
        // A non-monarch may only appoint to a role whose powers they hold themselves.
        ServerPlayer actor = player(src);
        // A non-monarch must hold every power the role carries. For a role with claim and kick, an
        // actor holding only claim is refused, and the reply names kick.
        if (actor != null && !Realms.isMonarch(r, actor.m_20148_())) {
            for (String power : r.roles.get(roleName).perms)
                if (!Realms.can(r, actor.m_20148_(), power))
                    return fail(src, "§e" + roleName + "§c carries §f" + power
                            + "§c, which you do not hold: only the crown may appoint to it.");
        }
        // The duplicate check depends on add returning false when the member already holds the
        // role.
        if (!m.roles.add(roleName))
            return fail(src, "§e" + m.name + "§c already holds §e" + roleName + "§c.");
        RealmState.get(src.m_81377_()).m_77762_();
        ok(src, "§aGranted role §e" + roleName + "§a to §e" + m.name + "§a.");
        // Tell the appointee, if online, and how to see what the role lets them do.
        ServerPlayer target = src.m_81377_().m_6846_().m_11259_(m.uuid);
        if (target != null) target.m_213846_(Component.m_237113_(
                "§a✦ You have been appointed §e" + roleName + "§a of §e" + r.displayName
                + "§a. §7/realm role info " + m.name + "§7 shows what it lets you do."));
        return 1;
    }

    /** Remove a member from a role. */
    private static int roleRevoke(CommandContext<CommandSourceStack> ctx) {
        // Reached from dismiss under both role nodes. Unlike appoint, it does not check the
        // actor's own powers.
        CommandSourceStack src = ctx.getSource();
        Realm r = roleManagerRealm(src);
        if (r == null) return 0;
        String roleName = Realms.findRole(r, StringArgumentType.getString(ctx, "role"));
        // When findRole finds nothing, the typed name is used, so a role name left on a member can
        // still be removed.
        if (roleName == null) roleName = StringArgumentType.getString(ctx, "role");
        Member m = memberNamed(r, StringArgumentType.getString(ctx, "member"));
        if (m == null)
            return fail(src, "No member of your realm is called §e"
                    + StringArgumentType.getString(ctx, "member") + "§c.");
        // remove reports false when the member does not hold the role, which becomes the refusal.
        if (!m.roles.remove(roleName))
            return fail(src, "§e" + m.name + "§c does not hold §e" + roleName + "§c.");
        RealmState.get(src.m_81377_()).m_77762_();
        ok(src, "§7Revoked role §e" + roleName + "§7 from §e" + m.name + "§7.");
        return 1;
    }

    /**
     * The everyone role keeps its name; any other role can be renamed if the new name passes the
     * name check.
     */
    private static int roleRename(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        Realm r = roleManagerRealm(src);
        if (r == null) return 0;
        String old = Realms.findRole(r, StringArgumentType.getString(ctx, "role"));
        if (old == null)
            return fail(src, "No role named §e" + StringArgumentType.getString(ctx, "role") + "§c.");
        Role role = r.roles.get(old);
        if (role.everyone) return fail(src, "The commons is everyone's role; it keeps its name.");
        String name = StringArgumentType.getString(ctx, "name");
        String bad = Realms.nameProblem(name);
        if (bad != null) return fail(src, bad);
        // A match on the role being renamed is not a clash.
        String clash = Realms.findRole(r, name);
        if (clash != null && !clash.equals(old))
            return fail(src, "A role named §e" + name + "§c already exists.");
        // The name is held both in the role table and in every member's list, and both keep
        // their order.
        LinkedHashMap<String, Role> kept = new LinkedHashMap<>();
        // Rebuilding through a LinkedHashMap puts the new key where the old one was. Roles
        // commons, guard, herald with guard renamed to warden become commons, warden, herald.
        for (Map.Entry<String, Role> e : r.roles.entrySet())
            kept.put(e.getKey().equals(old) ? name : e.getKey(), e.getValue());
        r.roles.clear();
        r.roles.putAll(kept);
        // The Role also carries its own name, which roleList prints, so it changes along with the
        // key.
        role.name = name;
        for (Member m : r.members.values()) {
            if (!m.roles.contains(old)) continue;
            // The member's list is copied, cleared and refilled, swapping the old name in place
            // while the others keep their order.
            List<String> order = new ArrayList<>(m.roles);
            m.roles.clear();
            for (String k : order) m.roles.add(k.equals(old) ? name : k);
        }
        RealmState.get(src.m_81377_()).m_77762_();
        ok(src, "§aThe role §e" + old + "§a is now §e" + name + "§a.");
        return 1;
    }

    /** The member of this realm with the given name, ignoring case, or null. Only this realm's
     *  roster is searched. */
    private static Member memberNamed(Realm r, String name) {
        // The first member whose name matches ignoring case is returned; members with no stored
        // name are skipped.
        for (Member m : r.members.values())
            if (m.name != null && m.name.equalsIgnoreCase(name)) return m;
        return null;
    }

    /** Tab-completes member names from the realm of whoever is asking. */
    private static CompletableFuture<Suggestions> memberNames(
            CommandContext<CommandSourceStack> ctx, SuggestionsBuilder b) {
        // Suggestions come from the caller's own realm; a console or a player with no realm gets
        // none.
        ServerPlayer p = ctx.getSource().m_230896_();
        Realm r = p == null ? null
                : RealmState.get(ctx.getSource().m_81377_()).realmOf(p.m_20148_());
        // Empty names are left out of the suggestions as well as null ones.
        if (r != null) for (Member m : r.members.values())
            if (m.name != null && !m.name.isEmpty()) b.suggest(m.name);
        return b.buildFuture();
    }

    /** What a member holds and may do. The crown holds every power. */
    private static int roleWho(CommandContext<CommandSourceStack> ctx) {
        // Any member may ask about any member of their own realm.
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm r = st.realmOf(p.m_20148_());
        if (r == null) return fail(src, "You are not in a realm.");
        String who = StringArgumentType.getString(ctx, "member");
        Member m = null;
        // Unlike memberNamed, this loop keeps going, so if two names match ignoring case the last
        // one wins.
        for (Member c : r.members.values())
            if (c.name != null && c.name.equalsIgnoreCase(who)) m = c;
        if (m == null) return fail(src, "No member of your realm by that name.");
        boolean crown = Realms.isMonarch(r, m.uuid);
        ok(src, "§e" + m.name + (crown ? " §6(the crown — holds every power)" : ""));
        // The role list is left out for the crown.
        if (!crown) {
            ok(src, " §7Roles: " + (m.roles.isEmpty() ? "§8none" : "§f"
                    + String.join("§7, §f", m.roles)));
        }
        List<String> can = new ArrayList<>();
        // Powers are listed in POWER_LABELS order. Each is tested with Realms.can, so whatever
        // that gives the crown is listed here.
        for (String power : Realms.POWER_LABELS.keySet())
            if (Realms.can(r, m.uuid, power)) can.add(power);
        // A member with no powers is told they may build on the realm's land.
        ok(src, " §7May: " + (can.isEmpty() ? "§8nothing beyond building on the realm's land"
                : "§f" + String.join("§7, §f", can)));
        return 1;
    }

    /** The powers a role may hold, with what each allows. */
    private static int powers(CommandContext<CommandSourceStack> ctx) {
        // Static text from POWER_LABELS; it needs no player or realm.
        CommandSourceStack src = ctx.getSource();
        ok(src, "§e§lPowers a role may hold §7(§f/realm role grant <role> <power>§7)");
        for (Map.Entry<String, String> e : Realms.POWER_LABELS.entrySet())
            ok(src, " §f" + e.getKey() + " §7— " + e.getValue());
        return 1;
    }

    /** Bare `/realm found`: explains what founding costs, spending nothing. */
    private static int foundBill(CommandContext<CommandSourceStack> ctx) {
        // Players already in a realm are refused, since they cannot found another.
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        if (RealmState.get(src.m_81377_()).realmOf(p.m_20148_()) != null)
            return fail(src, "You already belong to a realm.");
        // The cost explanation itself comes from Onboarding; nothing is spent.
        Onboarding.tellTheBill(p);
        return 1;
    }

    /** When each player last petitioned, for the apply cooldown. */
    private static final Map<UUID, Long> LAST_APPLY = new HashMap<>();
    /** How many open petitions one court may carry. */
    private static final int MAX_PETITIONS_PER_REALM = 20;
    /** One petition per player per minute. */
    private static final long APPLY_COOLDOWN_MS = 60_000L;
    /**
     * Ends in §c so the text after it in a failure message stays red.
     */
    private static final String PLAIN_LIST = "§f/realm list§c";

    /** Petition to join a realm. The court reviews petitions and accepts or declines them. */
    private static int apply(CommandContext<CommandSourceStack> ctx) {
        // The petition is stored on the realm and answered through the court's accept and decline.
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        if (st.realmOf(p.m_20148_()) != null)
            return fail(src, "You are already in a realm.");
        Realm r = Realms.byName(st, StringArgumentType.getString(ctx, "realm"));
        if (r == null)
            return fail(src, "No such realm. See " + PLAIN_LIST + ".");
        // The UUID string is the key shared by invites and petitions.
        String me = p.m_20148_().toString();
        // A player already invited is sent to join rather than allowed to petition.
        if (r.invites.contains(me))
            return fail(src, "§e" + r.displayName + "§c has already invited you — just "
                    + "§f/realm join " + r.displayName);
        // A duplicate petition is refused before the cap and the cooldown.
        if (r.petitions.contains(me))
            return fail(src, "Your petition to §e" + r.displayName
                    + "§c is already before their court.");
        // At 20 open petitions the realm takes no more until some are answered.
        if (r.petitions.size() >= MAX_PETITIONS_PER_REALM)
            return fail(src, "§e" + r.displayName + "§c has too many petitions pending. "
                    + "Try another realm.");
        long now = System.currentTimeMillis();
        Long last = LAST_APPLY.get(p.m_20148_());
        // The cooldown is checked after every other refusal, so a failed petition does not start
        // it. 45 s after the last one, 60,000 - 45,000 = 15,000 ms reads "Wait 15s."
        if (last != null && now - last < APPLY_COOLDOWN_MS)
            return fail(src, "You have only just petitioned. Wait "
                    + (APPLY_COOLDOWN_MS - (now - last)) / 1000 + "s.");
        // The stamp is written only once the petition will be filed.
        LAST_APPLY.put(p.m_20148_(), now);
        r.petitions.add(me);
        st.m_77762_();
        ok(src, "§6Your petition is laid before the court of §e" + r.displayName
                + "§6. They will answer when they can.");
        // Tell the online members who can answer it.
        String pname = p.m_36316_().getName();
        String line = "§6✉ §e" + pname + "§6 petitions to enter your service — "
                + "§f/realm court accept " + pname;
        // Online members of this realm who hold the invite power are told. The realm is compared
        // by object identity.
        for (ServerPlayer o : src.m_81377_().m_6846_().m_11314_())
            if (st.realmOf(o.m_20148_()) == r && Realms.can(r, o.m_20148_(), Realms.P_INVITE))
                o.m_213846_(Component.m_237113_(line));
        return 1;
    }

    /** The petitions before your realm's court. */
    private static int petitionList(CommandContext<CommandSourceStack> ctx) {
        // Any member may read the petitions; answering them needs the invite power.
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm r = st.realmOf(p.m_20148_());
        if (r == null) return fail(src, "You are not in a realm.");
        if (r.petitions.isEmpty()) {
            ok(src, "§7No one has petitioned to join §e" + r.displayName + "§7.");
            return 1;
        }
        ok(src, "§6Petitions before the court of §e" + r.displayName + "§6:");
        for (String u : r.petitions) {
            // Each stored UUID is turned into a name, so the accept hint names a player, not an
            // id.
            String n = nameOf(src, u);
            ok(src, "§7  • §f" + n + " §8— /realm court accept " + n);
        }
        return 1;
    }

    /** Answer a petition. An accepted petitioner who is online joins at once; one who is offline
     *  or refused by the alt check is left an invite instead. A declined petition is dropped. */
    private static int petitionAnswer(CommandContext<CommandSourceStack> ctx, boolean accept) {
        // The petition is looked up by the petitioner's name, resolved the same way the list shows
        // it.
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm r = st.realmOf(p.m_20148_());
        if (r == null) return fail(src, "You are not in a realm.");
        if (!Realms.can(r, p.m_20148_(), Realms.P_INVITE)) return fail(src, "You lack the §finvite§c power.");
        String wanted = StringArgumentType.getString(ctx, "player");
        String found = null;
        // The first petition whose resolved name matches, ignoring case, is taken.
        for (String u : r.petitions)
            if (nameOf(src, u).equalsIgnoreCase(wanted)) { found = u; break; }
        if (found == null)
            return fail(src, "No petition from §e" + wanted + "§c. See §f/realm court petitions§c.");
        // The petition is removed before any outcome, so every path below drops it, the failures
        // included.
        r.petitions.remove(found);
        UUID uuid = UUID.fromString(found);
        ServerPlayer target = src.m_81377_().m_6846_().m_11259_(uuid);
        if (!accept) {
            st.m_77762_();
            ok(src, "§7You decline §e" + wanted + "§7.");
            if (target != null) target.m_213846_(Component.m_237113_(
                    "§7The court of §e" + r.displayName + "§7 has declined your petition."));
            return 1;
        }
        // Someone who joined another realm meanwhile is refused, and the petition stays dropped.
        if (st.realmOf(uuid) != null) {             // joined another realm meanwhile
            st.m_77762_();
            return fail(src, "§e" + wanted + "§c has since joined another realm.");
        }
        // An offline petitioner cannot be added directly, so they get an invite, used through
        // join.
        if (target == null) {
            r.invites.add(found);                   // they may join when next online
            st.m_77762_();
            ok(src, "§a§e" + wanted + "§a is accepted — they may §f/realm join "
                    + r.displayName + "§a when next online.");
            return 1;
        }
        // The alt check runs with the realm's id. A refusal also becomes an invite, and the reason
        // is told to the petitioner.
        String alt = AltWatch.realmRefusal(target, r.id);
        if (alt != null) {
            r.invites.add(found);                   // still admittable later
            st.m_77762_();
            target.m_213846_(Component.m_237113_("§c" + alt));
            return fail(src, "§e" + wanted + "§c cannot be admitted yet; staff have been told.");
        }
        // Only an online petitioner who passes the alt check is added straight away.
        Realms.addMember(st, r, uuid, target.m_36316_().getName());
        ok(src, "§a§e" + wanted + "§a enters the service of §e" + r.displayName + "§a.");
        target.m_213846_(Component.m_237113_("§6✦ Your petition is granted — "
                + "you are now of §e" + r.displayName + "§6."));
        return 1;
    }

    /** A player name for a stored UUID: online if possible, else the cached profile, else a
     *  short id. */
    private static String nameOf(CommandSourceStack src, String uuidStr) {
        // Tries the online player, then the server's profile cache, then the first eight
        // characters of the UUID string.
        try {
            UUID u = UUID.fromString(uuidStr);
            ServerPlayer online = src.m_81377_().m_6846_().m_11259_(u);
            if (online != null) return online.m_36316_().getName();
            GameProfileCache cache = src.m_81377_().m_129927_();
            if (cache != null) {
                Optional<GameProfile> prof = cache.m_11002_(u);
                if (prof.isPresent() && prof.get().getName() != null) return prof.get().getName();
            }
            // For a valid UUID string the short form is its first block, such as "1a2b3c4d".
            return uuidStr.substring(0, 8);
        } catch (Exception e) { return uuidStr; }
    }

    /** A per-player toggle (/realm autoclaim, /realm autocontest). Reports the current value with
     *  no argument; setting it needs an officer of a realm. */
    private static int autoToggle(CommandContext<CommandSourceStack> ctx, String tag,
                                  String label, Boolean want) {
        // Both toggles live in per-player data under the given tag. Reading needs only membership;
        // changing needs an officer.
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm r = st.realmOf(p.m_20148_());
        if (r == null) return fail(src, "You are not in a realm.");
        if (want == null) {
            // The current value is read from player data; a player who never set it sees whatever
            // getBoolean gives for a missing tag.
            ok(src, label + " is " + (PlayerData.getBoolean(p, tag) ? "§aON" : "§cOFF") + "§r.");
            return 1;
        }
        // Only officers may change either toggle, not every member.
        if (!Realms.isOfficer(r, p.m_20148_()))
            return fail(src, "Only the crown, stewards and members whose role grants the claim "
                    + "power may use " + label.toLowerCase(Locale.ROOT) + ".");
        // The setting is stored on the player, not on the realm.
        PlayerData.putBoolean(p, tag, want);
        ok(src, label + (want ? " §aenabled" : " §cdisabled") + "§r.");
        return 1;
    }

    /** Take the chunk you stand in from the realm that owns it. {@link Contest#check} decides
     *  whether that is allowed; {@link Contest#take} moves the ownership. */
    private static int contest(CommandContext<CommandSourceStack> ctx) {
        // Needs the claim power, like claiming.
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm mine = st.realmOf(p.m_20148_());
        if (mine == null) return fail(src, "You are not in a realm.");
        if (!Realms.can(mine, p.m_20148_(), Realms.P_CLAIM))
            return fail(src, "You lack the §fclaim§c power in your realm.");
        String dim = p.m_9236_().m_46472_().m_135782_().toString();
        int cx = p.m_20183_().m_123341_() >> 4, cz = p.m_20183_().m_123343_() >> 4;
        // Contest.check gets the caller's realm and chunk; on refusal its reason is passed on as
        // it stands.
        Contest.Result res = Contest.check(st, mine, dim, cx, cz);
        if (!res.ok()) return fail(src, res.reason());
        // The owner is looked up only after check passes, then named in the reply.
        Realm owner = RealmClaims.owner(st, dim, cx, cz);
        // Contest.take moves the chunk from the owning realm to the caller's.
        Contest.take(st, mine, owner, dim, cx, cz);
        ok(src, "§c⚔ Taken from §e" + owner.displayName
                + "§c — this ground is yours while the war lasts.");
        return 1;
    }

    // ── helpers ─────────────────────────────────────────────────────────────

    private static ServerPlayer player(CommandSourceStack src) {
        // Any exception from the lookup becomes null, so callers test for null and reply "Players
        // only."
        try { return src.m_81375_(); } catch (Exception e) { return null; }
    }

    private static void ok(CommandSourceStack src, String msg) {
        // The message is built lazily; false keeps it from being relayed to operators.
        src.m_288197_(() -> Component.m_237113_(msg), false);
    }

    private static int fail(CommandSourceStack src, String msg) {
        // Returns 0 so handlers can send a refusal and end with one return statement.
        src.m_81352_(Component.m_237113_(msg));
        return 0;
    }

    /**
     * Vassal ids that no longer resolve are listed raw.
     */
    private static List<String> vassalNames(RealmState st, Realm r) {
        List<String> out = new ArrayList<>();
        for (String id : r.vassals) {
            Realm v = st.realm(id);
            out.add(v != null ? v.displayName : id);
        }
        return out;
    }

    // ── bounties ────────────────────────────────────────────────────────────

    private static int bountyDeclare(CommandContext<CommandSourceStack> ctx, String denom) throws CommandSyntaxException {
        // The player is fetched without player(), so a non-player source gets the lookup's error.
        CommandSourceStack src = ctx.getSource();
        ServerPlayer me = src.m_81375_();
        ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
        // The amount is turned into gold by the denomination. A result of zero or less is taken as
        // an unknown denomination.
        int gold = Coins.valueOf(IntegerArgumentType.getInteger(ctx, "amount"), denom);
        if (gold <= 0) { src.m_81352_(Component.m_237113_("§cPrice it in §fcopper§c, §fbronze§c, §fsilver§c or §fgold§c.")); return 0; }
        RealmState st = RealmState.get(src.m_81377_());
        // Bounty.declare returns null on success, or the reason it refused, shown in red.
        String why = Bounty.declare(st, me, target.m_20148_(), target.m_36316_().getName(), gold);
        if (why != null) { src.m_81352_(Component.m_237113_("§c" + why)); return 0; }
        return 1;
    }

    /** Withdraw a price you set; the stake is returned. */
    private static int bountyRevoke(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // The victim is named as a plain word, so a price on an offline player can still be
        // withdrawn.
        CommandSourceStack src = ctx.getSource();
        ServerPlayer me = src.m_81375_();
        String name = StringArgumentType.getString(ctx, "player");
        RealmState st = RealmState.get(src.m_81377_());
        // Only names that carry a bounty resolve; any other name is refused here.
        UUID victim = Bounty.victimNamed(st, src.m_81377_(), name);
        if (victim == null) {
            src.m_81352_(Component.m_237113_("§cThere is no price on §e" + name + "§c."));
            return 0;
        }
        // Bounty.revoke decides whether this caller may withdraw the price; a non-null reason is
        // shown as the failure.
        String why = Bounty.revoke(st, me, victim, name);
        if (why != null) { src.m_81352_(Component.m_237113_("§c" + why)); return 0; }
        src.m_288197_(() -> Component.m_237113_("§aYour stake on §e" + name + "§a is returned."), false);
        return 1;
    }

    private static int bountyList(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        RealmState st = RealmState.get(src.m_81377_());
        // The asker's UUID is passed only when the source is a player; the console passes null.
        UUID asking = src.m_81373_() instanceof ServerPlayer sp ? sp.m_20148_() : null;
        List<Component> board = Bounty.board(st, src.m_81377_(), asking);
        // An empty board is still a success, with a short notice.
        if (board.isEmpty()) { src.m_288197_(() -> Component.m_237113_("§7No price stands on any head."), false); return 1; }
        src.m_288197_(() -> Component.m_237113_("§6⚔ The bounty board:"), false);
        // Each board line is indented two spaces by appending it to a leading component.
        for (Component line : board) src.m_288197_(() -> Component.m_237113_("  ").m_7220_(line), false);
        return 1;
    }
}
