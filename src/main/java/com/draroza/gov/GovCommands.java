/*
 * Builds the governance subcommands under the realm command and handles each one: sealing the
 * whole realm, naming, dismissing and listing town stewards, a steward's seal, watch and
 * proclamation over one town, and a steward's revolt into a new realm. Every handler follows the
 * same path: resolve the calling player, find their realm through RealmState, check authority,
 * change realm or settlement fields, then message the caller or the realm's online members.
 * Authority comes from three checks: the appoint_governor power through Realms.can, the monarch
 * test, or holds for steward-or-crown. The proclamation cooldown map is static and shared by every
 * realm on the server, keyed by town id. Handlers return 1 on success and 0 through fail.
 */
package com.draroza.gov;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.draroza.Draroza;
import com.draroza.core.Chat;
import com.draroza.core.News;
import com.draroza.core.RealmState;
import com.draroza.realm.Chronicle;
import com.draroza.realm.Member;
import com.draroza.realm.Realm;
import com.draroza.realm.Realms;
import com.draroza.realm.Settlement;
import com.draroza.war.Wars;
import com.draroza.world.AltWatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The administration of a realm — sealing it, naming stewards over its towns,
 * and the stewards' own orders and revolts. Power checks go through
 * {@link Realms#can} or the crown itself.
 */
public final class GovCommands {

    private GovCommands() {}

    /**
     * Grafts three branches onto the caller's builder: seal and its alias lockdown, both routed to
     * lockdown; town with its steward orders and revolt; and governor, whose set, clear and list
     * reach the same handlers as town steward, dismiss and stewards. The top-level seal acts on
     * the whole realm, while town seal takes a town word and acts on that one settlement.
     */
    public static void contribute(LiteralArgumentBuilder<CommandSourceStack> realm) {
        realm.then(Commands.m_82127_("seal")
                .then(Commands.m_82127_("on").executes(c -> lockdown(c, true)))
                .then(Commands.m_82127_("off").executes(c -> lockdown(c, false))));
        realm.then(Commands.m_82127_("town")
                .then(Commands.m_82127_("steward")
                        .then(Commands.m_82129_("town", StringArgumentType.word())
                                .then(Commands.m_82129_("member", StringArgumentType.word())
                                        .executes(GovCommands::govSet))))
                .then(Commands.m_82127_("dismiss")
                        .then(Commands.m_82129_("town", StringArgumentType.word())
                                .executes(GovCommands::govClear)))
                .then(Commands.m_82127_("stewards").executes(GovCommands::govList))
                // the steward's standing orders over a town
                .then(Commands.m_82127_("seal").then(Commands.m_82129_("town", StringArgumentType.word())
                        .then(Commands.m_82127_("on").executes(c -> sealTown(c, true)))
                        .then(Commands.m_82127_("off").executes(c -> sealTown(c, false)))))
                .then(Commands.m_82127_("watch").then(Commands.m_82129_("town", StringArgumentType.word())
                        .then(Commands.m_82127_("on").executes(c -> watch(c, true)))
                        .then(Commands.m_82127_("off").executes(c -> watch(c, false)))))
                .then(Commands.m_82127_("proclaim").then(Commands.m_82129_("town", StringArgumentType.word())
                        .then(Commands.m_82129_("message", StringArgumentType.greedyString())
                                .executes(GovCommands::proclaim))))
                // leave the realm, take your towns with you, and strike for your own crown.
                // Held only while the crown is at peace, and open to any town's steward.
                .then(Commands.m_82127_("revolt").then(Commands.m_82129_("name", StringArgumentType.word())
                        .executes(c -> revolt(c, false))
                        .then(Commands.m_82127_("confirm").executes(c -> revolt(c, true))))));
        // /realm lockdown — the same as /realm seal.
        realm.then(Commands.m_82127_("lockdown")
                .then(Commands.m_82127_("on").executes(c -> lockdown(c, true)))
                .then(Commands.m_82127_("off").executes(c -> lockdown(c, false))));
        // Aliases only, so any change to govSet, govClear or govList applies to both spellings.
        realm.then(Commands.m_82127_("governor")
                .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("town", StringArgumentType.word())
                                .then(Commands.m_82129_("member", StringArgumentType.word())
                                        .executes(GovCommands::govSet))))
                .then(Commands.m_82127_("clear")
                        .then(Commands.m_82129_("town", StringArgumentType.word())
                                .executes(GovCommands::govClear)))
                .then(Commands.m_82127_("list").executes(GovCommands::govList)));
    }

    // ------------------------------------------------------------------------------------ revolt

    /**
     * Strike for the crown: the caller leaves the realm, and the towns they
     * steward are carried out with them as a new realm, set against the one
     * they left in a war of independence. Two calls — the first describes,
     * the second acts. If the war cannot be opened the new realm still stands
     * and the failure is logged.
     */
    private static int revolt(CommandContext<CommandSourceStack> ctx, boolean confirmed) {
        // The checks run cheapest first and all come before any state change, so a refused revolt
        // leaves the realm untouched.
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm r = st.realmOf(p.m_20148_());
        if (r == null) return fail(src, "You are not in a realm.");
        // A monarch always fails here, even one who is also recorded as a town's steward.
        if (Realms.isMonarch(r, p.m_20148_())) {
            return fail(src, "You wear the crown — there is nothing to revolt against.");
        }
        // Only a sovereign realm's towns may break away.
        if (!r.isSovereign()) {
            return fail(src, "Your crown is itself sworn to another; its towns cannot be held "
                    + "apart as a fief of a fief.");
        }
        // The war check comes before towns are gathered, so a steward of a realm at war is refused
        // even with no towns.
        if (Wars.isRealmInAnyWar(st, r.id)) {
            return fail(src, "Not while the crown is at war — its towns are already spoken for.");
        }
        // Only a steward may raise a revolt, and only over validated towns he holds.
        List<Settlement> towns = new ArrayList<>();
        // Gathers only validated towns whose steward is the caller. Example: town A (caller,
        // validated), town B (caller, not validated) and town C (another steward) yield just [A].
        for (Settlement s : r.settlements) {
            if (!s.validated) continue;
            if (p.m_20148_().equals(s.governorUuid)) towns.add(s);
        }
        if (towns.isEmpty()) {
            return fail(src, "You hold no town as its steward. A revolt needs ground to stand on.");
        }
        String name = StringArgumentType.getString(ctx, "name");
        // The name is tested before the alt gate, so a taken name is reported without consulting
        // AltWatch.
        if (Realms.nameTaken(st, name)) return fail(src, "A realm already bears that name.");
        // Secession could be abused through alternate accounts, so it passes the alt gate.
        String alt = AltWatch.realmRefusal(p, null);
        // Any non-null refusal text from AltWatch is shown as the failure message.
        if (alt != null) return fail(src, alt);
        List<String> names = new ArrayList<>();
        for (Settlement s : towns) names.add(s.name);
        // Without confirm nothing changes: the caller sees the towns and terms, and the button
        // reruns the same command with confirm appended. The confirmed call repeats every check
        // above, so anything that changed between the two calls is caught again.
        if (!confirmed) {
            src.m_288197_(() -> Chat.row(
                    "§c⚔ Raise §e" + String.join(", ", names)
                            + "§c against §e" + r.displayName + "§c as the realm §f" + name
                            + "§c? §7You leave your realm, a war of independence musters at once, and if "
                            + "you lose, the towns go back and you go to the irons.",
                    Chat.button("confirm", "/realm town revolt " + name + " confirm",
                            "Raise the revolt", Chat.NO)), false);
            return 1;
        }
        // A null result from secede stops the revolt before any war is declared or anything is
        // announced.
        Realm rebel = Realms.secede(st, r, p, name, towns);
        if (rebel == null) return fail(src, "The revolt could not be raised under that name.");
        Wars.DeclareResult res = Wars.declareRebellion(st, rebel, System.currentTimeMillis());
        // A war that fails to open does not undo the secession; the rebel realm stands with no
        // war, and only the log records it.
        if (res.war() == null) {
            Draroza.LOGGER.warn("[Draroza] secession of {} from {} could not open its war: {}",
                    rebel.displayName, r.displayName, res.error());
        }
        News.told(rebel.id);
        // The chronicle entry and the broadcast that follows both use the rebel monarch's name and
        // the towns gathered above, so they list exactly the towns handed to secede.
        Chronicle.proclaim(st, "defiance", rebel.id, r.id,
                rebel.monarchName + ", steward of " + String.join(", ", names)
                        + ", raised them in revolt against " + r.displayName
                        + " as the realm of " + rebel.displayName + ".");
        src.m_81377_().m_6846_().m_240416_(Component.m_237113_("§c⚔ §e"
                + rebel.monarchName + "§c has raised §e" + String.join(", ", names)
                + "§c in revolt against §e" + r.displayName + "§c as §e" + rebel.displayName
                + "§c. A war of independence musters."), false);
        return 1;
    }

    /**
     * Handles both seal and lockdown.
     */
    private static int lockdown(CommandContext<CommandSourceStack> ctx, boolean on) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm mine = st.realmOf(p.m_20148_());
        if (mine == null) return fail(src, "You are not in a realm.");
        // Unlike the steward commands, this uses the monarch test alone, not Realms.can, so no
        // role power lets another member seal the realm.
        if (!Realms.isMonarch(mine, p.m_20148_())) return fail(src, "Only the monarch may seal or unseal the realm.");
        // Asking for the state the realm already has fails with 0, so nothing is stored again and
        // no one is notified twice.
        if (mine.lockdown == on) return fail(src, "Your realm is already " + (on ? "sealed." : "open."));
        mine.lockdown = on;
        st.m_77762_();
        String note = on
                ? "§c§l⚿ " + mine.displayName + " is now SEALED — only the crown, stewards and members whose role grants the claim power may build."
                : "§a⚿ " + mine.displayName + " is unsealed — members may build again.";
        // Members the lookup does not find are skipped; the note reaches only those it returns.
        for (UUID m : mine.members.keySet()) {
            ServerPlayer sp = src.m_81377_().m_6846_().m_11259_(m);
            if (sp != null) sp.m_213846_(Component.m_237113_(note));
        }
        ok(src, on ? "§cThe realm is sealed." : "§aThe realm is unsealed.");
        return 1;
    }

    // ------------------------------------------------------------------------------------ governors

    private static int govSet(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm mine = st.realmOf(p.m_20148_());
        if (mine == null) return fail(src, "You are not in a realm.");
        // The same power gates dismissal in govClear, so whoever may name a steward may also
        // remove one.
        if (!Realms.can(mine, p.m_20148_(), "appoint_governor"))
            return fail(src, "You lack the §fappoint_governor§c power.");
        // The town may be given by id or by name, case-insensitively.
        Settlement town = townByName(mine, StringArgumentType.getString(ctx, "town"));
        if (town == null) return fail(src, "No such town in your realm.");
        Member m = memberByName(mine, StringArgumentType.getString(ctx, "member"));
        if (m == null) return fail(src, "That player is not a member of your realm.");
        // Any previous steward is replaced silently; the name is stored as a copy next to the uuid
        // and is the one govList and the watch message show.
        town.governorUuid = m.uuid;
        town.governorName = m.name;
        st.m_77762_();
        ok(src, "§6" + m.name + "§7 is now steward of §e" + town.name + "§7.");
        // Tell the new steward, if online.
        ServerPlayer sp = src.m_81377_().m_6846_().m_11259_(m.uuid);
        if (sp != null) {
            sp.m_213846_(Component.m_237113_("§6\u269C You have been named steward of §e" + town.name + "§6."));
            sp.m_213846_(Component.m_237113_("§7As its steward you may §fseal§7 it, keep its §fwatch§7, "
                    + "§fproclaim§7 in its name, and build within it under any seal. It all ends if you are dismissed."));
        }
        return 1;
    }

    // ------------------------------------------------------------------------------------ the stewardship

    /** A town's steward, or the realm's crown — the two who may stand over it. */
    private static boolean holds(Realm r, Settlement town, UUID who) {
        // The crown holds every town in its realm, so each steward order below is also open to the
        // monarch.
        return who.equals(town.governorUuid) || Realms.isMonarch(r, who);
    }

    private static int sealTown(CommandContext<CommandSourceStack> ctx, boolean on) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm mine = st.realmOf(p.m_20148_());
        if (mine == null) return fail(src, "You are not in a realm.");
        Settlement town = townByName(mine, StringArgumentType.getString(ctx, "town"));
        if (town == null) return fail(src, "No such town in your realm.");
        // The steward or crown test replaces the appoint_governor power here, so a steward needs
        // no role power to seal their own town.
        if (!holds(mine, town, p.m_20148_()))
            return fail(src, "Only §f" + town.name + "§c's steward or the crown may seal it.");
        // A repeated request fails with 0, as in lockdown, so members are not told the same thing
        // twice.
        if (town.sealed == on)
            return fail(src, "§f" + town.name + "§c is already " + (on ? "sealed." : "open."));
        town.sealed = on;
        st.m_77762_();
        // The same terms as the realm-wide seal, bounded to this one town.
        String line = on
                ? "§c§l⚿ §e" + town.name + "§c is sealed — only its steward, and the crown, stewards and members "
                  + "whose role grants the claim power, may build there."
                : "§a⚿ §e" + town.name + "§a is open again.";
        // The caller gets no separate confirmation; the notice goes only to members the lookup
        // finds.
        for (UUID m : mine.members.keySet()) {
            ServerPlayer sp = src.m_81377_().m_6846_().m_11259_(m);
            if (sp != null) sp.m_213846_(Component.m_237113_(line));
        }
        return 1;
    }

    private static int watch(CommandContext<CommandSourceStack> ctx, boolean on) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm mine = st.realmOf(p.m_20148_());
        if (mine == null) return fail(src, "You are not in a realm.");
        Settlement town = townByName(mine, StringArgumentType.getString(ctx, "town"));
        if (town == null) return fail(src, "No such town in your realm.");
        if (!holds(mine, town, p.m_20148_()))
            return fail(src, "Only §f" + town.name + "§c's steward or the crown may set its watch.");
        // Only turning the watch on needs a steward, because the success text names
        // town.governorName; turning it off is allowed on a town with none.
        if (on && town.governorUuid == null)
            return fail(src, "§f" + town.name + "§c has no steward to keep the watch — §f/realm town steward§c first.");
        // There is no already-set check here, so repeating on or off succeeds each time.
        town.watch = on;
        st.setDirtySoft();
        return succeed(src, on
                ? "§6\u2691 A watch is kept on §e" + town.name + "§6 — §e" + town.governorName
                  + "§6 will hear of anyone who enters."
                : "§7The watch on §f" + town.name + "§7 is stood down.");
    }

    /** One proclamation per town every five minutes. */
    private static final Map<String, Long> LAST_PROCLAIMED = new HashMap<>();
    /**
     * Five minutes, 300000 ms, measured per town id rather than per player.
     */
    private static final long PROCLAIM_COOLDOWN_MS = 5 * 60_000L;
    /**
     * Checked against the text after formatting marks are stripped and the ends trimmed.
     */
    private static final int PROCLAIM_MAX = 256;

    private static int proclaim(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm mine = st.realmOf(p.m_20148_());
        if (mine == null) return fail(src, "You are not in a realm.");
        Settlement town = townByName(mine, StringArgumentType.getString(ctx, "town"));
        if (town == null) return fail(src, "No such town in your realm.");
        if (!holds(mine, town, p.m_20148_()))
            return fail(src, "Only §f" + town.name + "§c's steward or the crown may proclaim in its name.");
        // Removing every § stops players from injecting formatting codes; trimming afterward means
        // a message made only of marks and spaces ends up empty and is refused.
        String msg = StringArgumentType.getString(ctx, "message").replace("§", "").trim();
        if (msg.isEmpty()) return fail(src, "Proclaim what?");
        if (msg.length() > PROCLAIM_MAX) return fail(src, "A proclamation is at most " + PROCLAIM_MAX + " characters.");
        long now = System.currentTimeMillis();
        Long last = LAST_PROCLAIMED.get(town.id);
        // Example: last at t and now at t+90s leaves 210000 ms, shown as 3m. With 30 s left the
        // division gives 0, and Math.max lifts it to 1m.
        if (last != null && now - last < PROCLAIM_COOLDOWN_MS) {
            return fail(src, "The crier is hoarse — §f" + town.name + "§c may proclaim again in "
                    + Math.max(1L, (PROCLAIM_COOLDOWN_MS - (now - last)) / 60_000L) + "m.");
        }
        // The time is recorded before the broadcast and shared by the steward and the crown, since
        // the key is the town. The map is kept only in memory and entries are never removed.
        LAST_PROCLAIMED.put(town.id, now);
        // Only the realm's online members hear it.
        Component line = Component.m_237113_("§6\u269C Proclamation from §e" + town.name + "§6: §f"
                + msg + " §8\u2014 " + p.m_36316_().getName());
        // Members outside the realm never hear it, and neither do members the lookup does not
        // find.
        for (UUID m : mine.members.keySet()) {
            ServerPlayer sp = src.m_81377_().m_6846_().m_11259_(m);
            if (sp != null) sp.m_213846_(line);
        }
        return 1;
    }

    private static int govClear(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm mine = st.realmOf(p.m_20148_());
        if (mine == null) return fail(src, "You are not in a realm.");
        if (!Realms.can(mine, p.m_20148_(), "appoint_governor"))
            return fail(src, "You lack the §fappoint_governor§c power.");
        Settlement town = townByName(mine, StringArgumentType.getString(ctx, "town"));
        if (town == null) return fail(src, "No such town in your realm.");
        // Dismissing an empty post fails with 0, so nothing is stored or reported.
        if (town.governorUuid == null) return fail(src, "That town has no steward.");
        town.governorUuid = null;
        // The name is reset to an empty string, not null; govList and holds look only at
        // governorUuid, so the empty name is never shown.
        town.governorName = "";
        st.m_77762_();
        ok(src, "§7" + town.name + " no longer has a steward.");
        return 1;
    }

    private static int govList(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Realm mine = st.realmOf(p.m_20148_());
        if (mine == null) return fail(src, "You are not in a realm.");
        // An empty realm gets one line and a success code rather than a bare header.
        if (mine.settlements.isEmpty()) return succeed(src, "§7Your realm has no towns yet.");
        ok(src, "§6Towns of " + mine.displayName + ":");
        // Lists every settlement, validated or not, in the order the realm stores them.
        for (Settlement s : mine.settlements) {
            String gov = s.governorUuid != null ? "§e" + s.governorName : "§8(no steward)";
            ok(src, " §7• §f" + s.name + " §7— " + gov);
        }
        return 1;
    }

    // ------------------------------------------------------------------------------------ helpers

    private static Settlement townByName(Realm r, String q) {
        // Returns the first settlement in list order that matches either id or name, ignoring
        // case. Example: if an earlier town's name equals a later town's id, the earlier town
        // wins.
        for (Settlement s : r.settlements) {
            if (s.id.equalsIgnoreCase(q) || s.name.equalsIgnoreCase(q)) return s;
        }
        return null;
    }

    private static Member memberByName(Realm r, String q) {
        // The first member whose stored name matches, ignoring case, is returned. Iteration
        // follows the members map's own order.
        for (Member m : r.members.values()) {
            if (m.name.equalsIgnoreCase(q)) return m;
        }
        return null;
    }

    private static ServerPlayer player(CommandSourceStack src) {
        // Any exception from the source lookup becomes null, which every handler turns into the
        // Players only failure.
        try { return src.m_81375_(); } catch (Exception e) { return null; }
    }

    private static void ok(CommandSourceStack src, String msg) {
        // Sends the text to the command's own source only.
        src.m_288197_(() -> Component.m_237113_(msg), false);
    }

    /**
     * Lets a handler report and return success in one statement.
     */
    private static int succeed(CommandSourceStack src, String msg) { ok(src, msg); return 1; }

    /**
     * Brigadier counts 0 as a failed command. succeed returns 1 for the success path.
     */
    private static int fail(CommandSourceStack src, String msg) {
        src.m_81352_(Component.m_237113_(msg));
        return 0;
    }
}
