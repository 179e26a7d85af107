/*
 * Registers the staff moderation commands and carries them out. Each handler resolves one target
 * profile, checks through refuse whether the sender may act on it, and applies the change to the
 * vanilla ban list or to the Staff store. It then tells the target if they are online and calls
 * record to log the action and tell other staff. The same command tree is built twice under two
 * root names, while /report is a separate root open to every player. Reports are rate-limited per
 * player through a static map of last report times, and ban and mute durations go through span,
 * which returns Long.MAX_VALUE for a permanent sentence.
 */
package com.draroza.core;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.draroza.Draroza;
import com.draroza.realm.Chronicle;
import com.draroza.realm.Flags;
import com.draroza.world.AltWatch;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.UserBanList;
import net.minecraft.server.players.UserBanListEntry;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The staff commands: kick, ban, mute and warn, the record of all of it,
 * the admin roster, player reports, shared-connection checks and a staff
 * chat channel.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class StaffCommands {
    /**
     * Holds only static handlers, so no instance is ever needed.
     */
    private StaffCommands() {}

    /**
     * One duration piece: one to five digits followed by a unit letter for minutes, hours, days or
     * weeks. span chains these pieces, so "1d12h" is read as two matches.
     */
    private static final Pattern SPAN = Pattern.compile("(\\d{1,5})([mhdw])");

    /**
     * Maps a reporter's UUID to the millisecond time of their last accepted report. A rejected
     * report returns before the put, so it does not reset the wait.
     */
    private static final Map<UUID, Long> LAST_REPORT = new HashMap<>();
    /**
     * Minimum gap between two reports from the same player, in milliseconds, which is one minute.
     */
    private static final long REPORT_EVERY = 60_000;

    @SubscribeEvent
    public static void onRegister(RegisterCommandsEvent event) {
        // Each call to tree builds a fresh builder, so both roots get identical but separate
        // subtrees with the same permission checks.
        event.getDispatcher().register(tree("staff"));
        event.getDispatcher().register(tree("wsstaff"));
        // /report is for everyone; it is how a player tells staff what
        // is happening to them. Staff see it on login too.
        event.getDispatcher().register(Commands.m_82127_("report")
                .executes(c -> {
                    c.getSource().m_288197_(() -> Component.m_237113_(
                            "§7/report <what happened> §8-- tells the staff; "
                            + "your position is sent with it."), false);
                    return 1;
                })
                .then(Commands.m_82129_("message", StringArgumentType.greedyString())
                        .executes(StaffCommands::report)));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> tree(String root) {
                // The root requirement gates every subcommand below, including the help text. add,
                // remove and list also require permission level 3, and the moderation subcommands
                // further check each target through refuse.
                return Commands.m_82127_(root)
                .requires(Staff::canModerate)
                .executes(StaffCommands::help)

                // Staff management
                .then(Commands.m_82127_("add")
                        .requires(s -> s.m_6761_(3))
                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                .executes(c -> setAdmin(c, true))))
                .then(Commands.m_82127_("remove")
                        .requires(s -> s.m_6761_(3))
                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                .executes(c -> setAdmin(c, false))))
                .then(Commands.m_82127_("list")
                        .requires(s -> s.m_6761_(3))
                        .executes(StaffCommands::listAdmins))

                // Kicks and bans
                .then(Commands.m_82127_("kick")
                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                .executes(c -> kick(c, ""))
                                .then(Commands.m_82129_("reason", StringArgumentType.greedyString())
                                        .executes(c -> kick(c, StringArgumentType.getString(c, "reason"))))))
                .then(Commands.m_82127_("ban")
                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                .then(Commands.m_82129_("time", StringArgumentType.word())
                                        .executes(c -> ban(c, ""))
                                        .then(Commands.m_82129_("reason", StringArgumentType.greedyString())
                                                .executes(c -> ban(c, StringArgumentType.getString(c, "reason")))))))
                .then(Commands.m_82127_("unban")
                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                .executes(StaffCommands::unban)))

                // Mutes (chat, messages, shouts, voice)
                .then(Commands.m_82127_("mute")
                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                .then(Commands.m_82129_("time", StringArgumentType.word())
                                        .executes(c -> mute(c, ""))
                                        .then(Commands.m_82129_("reason", StringArgumentType.greedyString())
                                                .executes(c -> mute(c, StringArgumentType.getString(c, "reason")))))))
                .then(Commands.m_82127_("unmute")
                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                .executes(StaffCommands::unmute)))

                // The record
                .then(Commands.m_82127_("warn")
                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                .then(Commands.m_82129_("reason", StringArgumentType.greedyString())
                                        .executes(StaffCommands::warn))))
                .then(Commands.m_82127_("history")
                        .then(Commands.m_82129_("player", GameProfileArgument.m_94584_())
                                .executes(StaffCommands::history)))
                .then(Commands.m_82127_("mutes")
                        .executes(StaffCommands::mutes))
                .then(Commands.m_82127_("bans")
                        .executes(StaffCommands::bans))
                .then(Commands.m_82127_("reports")
                        .executes(StaffCommands::reports))

                // Realm flag review
                .then(Flags.node())

                // Alt accounts and the staff channel
                .then(Commands.m_82127_("alts")
                        .executes(c -> AltWatch.list(c.getSource()))
                        // Staff can allow or disallow an account by name:
                        // /staff alts allow <name>
                        .then(Commands.m_82127_("allow")
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .executes(c -> AltWatch.allow(c.getSource(),
                                                StringArgumentType.getString(c, "name"), true))))
                        .then(Commands.m_82127_("disallow")
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .executes(c -> AltWatch.allow(c.getSource(),
                                                StringArgumentType.getString(c, "name"), false)))))
                .then(Commands.m_82127_("chat")
                        .then(Commands.m_82129_("message", StringArgumentType.greedyString())
                                .executes(StaffCommands::chat)));
    }

    // ---- Commands ----

    private static int help(CommandContext<CommandSourceStack> c) {
        // The operator line is appended only when the source holds level 3, matching the
        // requirement on add, remove and list.
        CommandSourceStack s = c.getSource();
        List<String> lines = new ArrayList<>(List.of(
                "§d§lStaff §7-- keeping order",
                "§f/staff kick <player> [reason]",
                "§f/staff ban <player> <time> [reason] §8time: perm, 30m, 12h, 7d, 2w",
                "§f/staff unban <player>",
                "§f/staff mute <player> <time> [reason] §8chat, messages, shouts, voice",
                "§f/staff unmute <player>",
                "§f/staff warn <player> <reason>",
                "§f/staff history <player> §8· §f/staff mutes §8· §f/staff bans",
                "§f/staff reports §8what players sent with /report",
                "§f/staff flag review §8realm flags waiting for approval",
                "§f/staff alts §8accounts sharing a connection",
                "§f/staff chat <message> §8the staff channel"));
        if (s.m_6761_(3)) {
            lines.add("§6Operators: §f/staff add <player> §8· §f/staff remove <player> §8· §f/staff list");
        }
        for (String l : lines) {
            s.m_288197_(() -> Component.m_237113_(l), false);
        }
        return 1;
    }

    private static int setAdmin(CommandContext<CommandSourceStack> c, boolean on)
            throws CommandSyntaxException {
        // one returns null after sending its own error, so returning 0 here needs no further
        // message.
        GameProfile t = one(c);
        if (t == null) {
            return 0;
        }
        MinecraftServer server = c.getSource().m_81377_();
        Staff st = Staff.get(server);
        // Both Staff calls return false when nothing changes, for example when adding a player
        // already on the roster. That case stops before any notice or record.
        boolean changed = on ? st.addAdmin(t.getId(), t.getName()) : st.removeAdmin(t.getId());
        if (!changed) {
            c.getSource().m_81352_(Component.m_237113_(
                    t.getName() + (on ? " is already an admin." : " is not an admin.")));
            return 0;
        }
        // Their command list updates live, they do not have to rejoin.
        ServerPlayer online = server.m_6846_().m_11259_(t.getId());
        if (online != null) {
            // Re-sending the command tree makes the root's canModerate requirement be checked
            // again for this player, so the staff root appears or disappears to match the new
            // status.
            server.m_129892_().m_82095_(online);
            online.m_213846_(Component.m_237113_(on
                    ? "§d[Staff] §aYou are now an admin. §7Type §f/staff§7 for what you can do."
                    : "§d[Staff] §7You are no longer an admin."));
        }
        // The online player, or null when they are offline, is handed to record as the target
        // passed on to tellStaff.
        record(c.getSource(), (on ? "made " : "removed ") + t.getName()
                + (on ? " an admin" : " as admin"), online);
        return 1;
    }

    private static int listAdmins(CommandContext<CommandSourceStack> c) {
        MinecraftServer server = c.getSource().m_81377_();
        Map<UUID, String> admins = Staff.get(server).admins;
        if (admins.isEmpty()) {
            c.getSource().m_288197_(() -> Component.m_237113_(
                    "§7No admins yet. §f/staff add <player>"), false);
            return 1;
        }
        List<String> names = new ArrayList<>();
        admins.forEach((id, name) -> names.add(
                (server.m_6846_().m_11259_(id) != null ? "§a" : "§7") + name));
        c.getSource().m_288197_(() -> Component.m_237113_("§d[Staff] §7Admins (§aonline§7): "
                + String.join("§7, ", names)), false);
        return 1;
    }

    private static int kick(CommandContext<CommandSourceStack> c, String reason)
            throws CommandSyntaxException {
        GameProfile t = one(c);
        // refuse runs before the online check, so a protected target is refused even when they are
        // offline.
        if (t == null || refuse(c.getSource(), t)) {
            return 0;
        }
        ServerPlayer p = c.getSource().m_81377_().m_6846_().m_11259_(t.getId());
        if (p == null) {
            c.getSource().m_81352_(Component.m_237113_(t.getName() + " is not online."));
            return 0;
        }
        // An empty reason leaves only the first line of the disconnect message.
        p.f_8906_.m_9942_(Component.m_237113_(
                "§cYou were kicked by staff." + (reason.isEmpty() ? "" : "\n§7" + reason)));
        record(c.getSource(), "kicked " + t.getName() + because(reason), null);
        return 1;
    }

    private static int ban(CommandContext<CommandSourceStack> c, String reason)
            throws CommandSyntaxException {
        GameProfile t = one(c);
        if (t == null || refuse(c.getSource(), t)) {
            return 0;
        }
        // span has already sent its error when it returns null.
        Long span = span(c);
        if (span == null) {
            return 0;
        }
        MinecraftServer server = c.getSource().m_81377_();
        // Long.MAX_VALUE from span means permanent and is stored as a null expiry. Otherwise, for
        // "2w12h", the expiry is the current time plus 1,252,800,000 ms.
        Date expires = span == Long.MAX_VALUE ? null : new Date(System.currentTimeMillis() + span);
        String why = reason.isEmpty() ? "Banned by staff" : reason;
        // The entry is written whether or not the player is online, with the source's name stored
        // as the one who banned them. An online player is then disconnected below.
        server.m_6846_().m_11295_().m_11381_(new UserBanListEntry(t, new Date(),
                c.getSource().m_81368_(), expires, why));
        ServerPlayer p = server.m_6846_().m_11259_(t.getId());
        if (p != null) {
            p.f_8906_.m_9942_(Component.m_237113_(
                    "§cYou are banned from this server"
                    + (expires == null ? "." : " until " + date(expires.getTime()) + ".")
                    + "\n§7" + why));
        }
        record(c.getSource(), "banned " + t.getName()
                + (expires == null ? " permanently" : " for " + Staff.span(span)) + because(reason),
                null);
        return 1;
    }

    private static int unban(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        GameProfile t = one(c);
        // The same refuse rules guard lifting a ban as placing one, so a non-operator cannot unban
        // an operator or themselves.
        if (t == null || refuse(c.getSource(), t)) {
            return 0;
        }
        UserBanList bans = c.getSource().m_81377_().m_6846_().m_11295_();
        // Checking first gives a clear error for a player who is not on the list, and nothing is
        // recorded in that case.
        if (!bans.m_11406_(t)) {
            c.getSource().m_81352_(Component.m_237113_(t.getName() + " is not banned."));
            return 0;
        }
        bans.m_11393_(t);
        record(c.getSource(), "unbanned " + t.getName(), null);
        return 1;
    }

    private static int mute(CommandContext<CommandSourceStack> c, String reason)
            throws CommandSyntaxException {
        GameProfile t = one(c);
        if (t == null || refuse(c.getSource(), t)) {
            return 0;
        }
        Long span = span(c);
        if (span == null) {
            return 0;
        }
        // Permanent mutes use the Staff.FOREVER marker, and this branch keeps Long.MAX_VALUE from
        // being added to the clock.
        long until = span == Long.MAX_VALUE ? Staff.FOREVER
                : System.currentTimeMillis() + span;
        MinecraftServer server = c.getSource().m_81377_();
        // The mute is stored under the player's UUID, so it is set even when they are offline and
        // only the chat notice below is skipped.
        Staff.get(server).mute(t.getId(), until, reason, c.getSource().m_81368_());
        ServerPlayer p = server.m_6846_().m_11259_(t.getId());
        if (p != null) {
            p.m_213846_(Component.m_237113_("§cYou have been muted " + Staff.left(until)
                    + (reason.isEmpty() ? "." : "§7 (" + reason + ")")
                    + " §7Chat, messages and voice are off until then."));
        }
        record(c.getSource(), "muted " + t.getName() + " " + Staff.left(until) + because(reason), p);
        return 1;
    }

    private static int unmute(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        GameProfile t = one(c);
        if (t == null || refuse(c.getSource(), t)) {
            return 0;
        }
        MinecraftServer server = c.getSource().m_81377_();
        // unmute returns false when no mute is stored for the player, and nothing is recorded in
        // that case.
        if (!Staff.get(server).unmute(t.getId())) {
            c.getSource().m_81352_(Component.m_237113_(t.getName() + " is not muted."));
            return 0;
        }
        ServerPlayer p = server.m_6846_().m_11259_(t.getId());
        if (p != null) {
            p.m_213846_(Component.m_237113_("§aYour mute has been lifted."));
        }
        record(c.getSource(), "unmuted " + t.getName(), p);
        return 1;
    }

    private static int warn(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        GameProfile t = one(c);
        if (t == null || refuse(c.getSource(), t)) {
            return 0;
        }
        // warn has no form without a reason, unlike kick, ban and mute, so the reason argument is
        // always present here.
        String reason = StringArgumentType.getString(c, "reason");
        MinecraftServer server = c.getSource().m_81377_();
        ServerPlayer p = server.m_6846_().m_11259_(t.getId());
        // The last argument tells Staff whether the player is online to see the warning now. The
        // record line marks the offline case as shown at their next login.
        Staff.get(server).warn(t.getId(), reason, c.getSource().m_81368_(), p != null);
        if (p != null) {
            p.m_213846_(Component.m_237113_("§c⚠ Warning from staff: §f" + reason));
        }
        record(c.getSource(), "warned " + t.getName() + because(reason)
                + (p == null ? " (shown at their next login)" : ""), p);
        return 1;
    }

    private static int history(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // There is no refuse check because viewing a record changes nothing, so staff may look up
        // anyone, including themselves and operators.
        GameProfile t = one(c);
        if (t == null) {
            return 0;
        }
        CommandSourceStack s = c.getSource();
        MinecraftServer server = s.m_81377_();
        Staff st = Staff.get(server);
        long now = System.currentTimeMillis();
        List<String> out = new ArrayList<>();
        out.add("§d[Staff] §fRecord of " + t.getName()
                + (server.m_6846_().m_11303_(t) ? " §6(operator)"
                        : Staff.isAdmin(server, t.getId()) ? " §d(admin)" : ""));
        UserBanListEntry ban = server.m_6846_().m_11295_().m_11388_(t);
        // A ban entry whose expiry has passed is not listed, while a null expiry counts as
        // permanent.
        if (ban != null && (ban.m_10961_() == null || ban.m_10961_().getTime() > now)) {
            out.add("§c Banned " + (ban.m_10961_() == null ? "permanently"
                    : "until " + date(ban.m_10961_().getTime()))
                    + "§7 by " + ban.m_10960_() + ": " + ban.m_10962_());
        }
        Staff.Mute m = st.muteOf(t.getId());
        if (m != null) {
            out.add("§c Muted " + Staff.left(m.until) + "§7 by " + m.by
                    + (m.reason.isEmpty() ? "" : ": " + m.reason));
        }
        List<Staff.Warning> ws = st.warningsOf(t.getId());
        out.add("§7 Warnings: §f" + ws.size());
        // Newest first, at most eight
        for (int i = ws.size() - 1; i >= Math.max(0, ws.size() - 8); i--) {
            Staff.Warning w = ws.get(i);
            out.add("§8  " + Chronicle.ago(w.at, now) + " §7by " + w.by + ": §f" + w.reason);
        }
        if (ban == null && m == null && ws.isEmpty()) {
            out.add("§a Clean record.");
        }
        for (String l : out) {
            s.m_288197_(() -> Component.m_237113_(l), false);
        }
        return 1;
    }

    private static int mutes(CommandContext<CommandSourceStack> c) {
        MinecraftServer server = c.getSource().m_81377_();
        Staff st = Staff.get(server);
        List<String> rows = new ArrayList<>();
        // This iterates the raw map, so entries whose time has passed are still present and are
        // filtered out by muteOf.
        st.mutes.forEach((id, m) -> {
            if (st.muteOf(id) == null) {
                return; // expired, ignore
            }
            // The profile cache may not know the UUID, and then the raw UUID text is shown instead
            // of a name.
            Optional<GameProfile> profile = server.m_129927_().m_11002_(id);
            rows.add("§f" + profile.map(GameProfile::getName).orElse(id.toString())
                    + " §7" + Staff.left(m.until) + (m.reason.isEmpty() ? "" : ": " + m.reason));
        });
        if (rows.isEmpty()) {
            c.getSource().m_288197_(() -> Component.m_237113_("§7Nobody is muted."), false);
        }
        for (String r : rows) {
            c.getSource().m_288197_(() -> Component.m_237113_("§d[Staff] §cMuted §r" + r), false);
        }
        return 1;
    }

    private static int bans(CommandContext<CommandSourceStack> c) {
        // Only names come from the ban list, and the closing hint points to history for expiry and
        // reason.
        String[] names = c.getSource().m_81377_().m_6846_().m_11295_().m_5875_();
        c.getSource().m_288197_(() -> Component.m_237113_(names.length == 0
                ? "§7Nobody is banned."
                : "§d[Staff] §cBanned: §f" + String.join("§7, §f", names)
                        + " §8(details: /staff history <player>)"), false);
        return 1;
    }

    private static int report(CommandContext<CommandSourceStack> c) {
        // Only a player has a position to attach, so console and command-block sources fall
        // through to the failure at the end.
        if (c.getSource().m_81373_() instanceof ServerPlayer p) {
            long now = System.currentTimeMillis();
            Long last = LAST_REPORT.get(p.m_20148_());
            // Example: a report 15,500 ms after the last gives (60,000 - 15,500) / 1000 + 1 = 45
            // seconds. The added one rounds the integer division up, so the wait is never shown as
            // 0s.
            if (last != null && now - last < REPORT_EVERY) {
                c.getSource().m_81352_(Component.m_237113_(
                        "One report a minute: wait "
                                + ((REPORT_EVERY - (now - last)) / 1000 + 1) + "s."));
                return 0;
            }
            // The time is stored only after the rate check passes, and every later step counts as
            // the player's one report for that minute.
            LAST_REPORT.put(p.m_20148_(), now);
            String text = StringArgumentType.getString(c, "message");
            BlockPos pos = p.m_20183_();
            ResourceLocation dim = p.m_9236_()
                    .m_46472_().m_135782_();
            // Coordinates are the block position. The dimension's path is appended only when the
            // player is outside the overworld.
            String where = pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_()
                    + (dim.equals(Level.f_46428_.m_135782_()) ? ""
                            : " in " + dim.m_135815_());
            MinecraftServer server = c.getSource().m_81377_();
            // The report is stored in Staff as well as logged, and /staff reports reads it back
            // from there later.
            Staff.get(server).report(p.m_36316_().getName(), where, text);
            Draroza.LOGGER.info("[report] {} at {}: {}", p.m_36316_().getName(), where, text);
            // Count the other staff online, to tell the reporter whether
            // anyone saw it straight away
            int online = 0;
            // The reporter is left out of the count, so a staff member who reports with no other
            // staff online still gets the offline notice.
            for (ServerPlayer s : server.m_6846_().m_11314_()) {
                if (s != p && Staff.canModerate(s)) {
                    online++;
                }
            }
            Staff.tellStaff(server, "§6[Report] §f" + p.m_36316_().getName()
                    + " §7at " + where + ": §f" + text, p);
            c.getSource().m_288197_(() -> Component.m_237113_(
                    "§aYour report is with the staff."), false);
            if (online == 0) {
                c.getSource().m_288197_(() -> Component.m_237113_(
                        "§7No staff are online right now; they will see it "
                                + "when they log in."), false);
            }
            return 1;
        }
        c.getSource().m_81352_(Component.m_237113_("Only a player can send a report."));
        return 0;
    }

    private static int reports(CommandContext<CommandSourceStack> c) {
        // Reports are read by index from the end, so the newest come first. At most ten are
        // listed, while the header gives the full stored count.
        List<Staff.Report> all = Staff.get(c.getSource().m_81377_()).reports;
        if (all.isEmpty()) {
            c.getSource().m_288197_(() -> Component.m_237113_("§7No reports."), false);
            return 1;
        }
        long now = System.currentTimeMillis();
        List<String> out = new ArrayList<>();
        out.add("§d[Staff] §fReports §7(newest first, " + all.size() + " kept)");
        for (int i = all.size() - 1; i >= Math.max(0, all.size() - 10); i--) {
            Staff.Report r = all.get(i);
            out.add("§8 " + Chronicle.ago(r.at, now) + " §f" + r.by + " §7at "
                    + r.where + ": §f" + r.text);
        }
        for (String l : out) {
            c.getSource().m_288197_(() -> Component.m_237113_(l), false);
        }
        return 1;
    }

    private static int chat(CommandContext<CommandSourceStack> c) {
        String msg = StringArgumentType.getString(c, "message");
        // The source's display name is used, so console messages appear under the console's name
        // rather than a player's.
        String line = "§d[Staff] §f" + c.getSource().m_81368_() + "§7: " + msg;
        // No target player is passed here, unlike record and report.
        Staff.tellStaff(c.getSource().m_81377_(), line, null);
        Draroza.LOGGER.info("[staff chat] {}: {}", c.getSource().m_81368_(), msg);
        return 1;
    }

    // ---- Helpers ----

    private static GameProfile one(CommandContext<CommandSourceStack> c)
            throws CommandSyntaxException {
        // A profile argument can resolve a selector or list to zero or several profiles. Each
        // handler here acts on exactly one, and the error is sent here so callers only return 0.
        Collection<GameProfile> all = GameProfileArgument.m_94590_(c, "player");
        if (all.size() != 1) {
            c.getSource().m_81352_(Component.m_237113_("Name exactly one player."));
            return null;
        }
        return all.iterator().next();
    }

    /**
     * Nobody moderates themselves, and only operators touch operators.
     */
    private static boolean refuse(CommandSourceStack src, GameProfile t) {
        // The checks run in order and the first match wins, so a player naming themselves is
        // refused before any rank test.
        MinecraftServer server = src.m_81377_();
        String why = null;
        // The comparison is by UUID, so it holds whether or not the target is online.
        if (src.m_81373_() instanceof ServerPlayer me && me.m_20148_().equals(t.getId())) {
            why = "Not on yourself.";
        } else if (server.m_6846_().m_11303_(t)
                // Acting on an operator needs at least their level, and
                // never less than 2.
                && !src.m_6761_(Math.max(2, server.m_129944_(t)))) {
            // Example: for a target operator at level 4 and a source at level 3, Math.max(2, 4) is
            // 4, which the source lacks. Because the source has level 2, it is told the operator
            // is above it. A target operator at level 0 still needs level 2.
            why = t.getName() + (src.m_6761_(2)
                    ? " is an operator above you."
                    : " is an operator: only an operator can do that.");
        } else if (!src.m_6761_(2) && Staff.isAdmin(server, t.getId())) {
            // Admins are protected only from sources below level 2, so any operator source passes
            // this test.
            why = t.getName() + " is an admin: ask an operator.";
        } else if (!src.m_6761_(2) && src.m_81373_() instanceof ServerPlayer other
                && AltWatch.sharesConnection(server, other.m_20148_(), t.getId())) {
            // A non-operator may not act on an account sharing their
            // connection.
            why = t.getName() + " shares your connection: ask an operator.";
        }
        // The reason is sent as a failure message here, so callers return 0 without adding their
        // own.
        if (why != null) {
            src.m_81352_(Component.m_237113_(why));
        }
        return why != null;
    }

    /** Parses perm/30m/12h/7d/2w; rejects the nonsense. */
    private static Long span(CommandContext<CommandSourceStack> c) {
        // Lower-casing first lets "PERM", "30M" and "2W" parse the same as their lower-case forms.
        String raw = StringArgumentType.getString(c, "time").toLowerCase(Locale.ROOT);
        if (raw.equals("perm") || raw.equals("permanent") || raw.equals("forever")) {
            return Long.MAX_VALUE;
        }
        Matcher m = SPAN.matcher(raw);
        long total = 0;
        int at = 0;
        // find scans forward, so the start check keeps pieces contiguous from position 0. For
        // "x5m" the first match starts at 1 and the loop ends with at still 0. For "5mx" the loop
        // ends with at at 2, short of the length 3.
        while (m.find() && m.start() == at) {
            long n = Long.parseLong(m.group(1));
            // Example: "2w12h" gives 2 × 604,800,000 + 12 × 3,600,000 = 1,252,800,000 ms.
            total += n * switch (m.group(2)) {
                case "m" -> 60_000L;
                case "h" -> 3_600_000L;
                case "d" -> Staff.DAY;
                default -> 604_800_000L;
            };
            at = m.end();
        }
        // This rejects input with no match at all (at is 0), input with trailing text, and totals
        // of zero such as "0m".
        if (at == 0 || at != raw.length() || total <= 0) {
            c.getSource().m_81352_(Component.m_237113_(
                    "Time is perm, or like 30m, 12h, 7d, 2w (or 1d12h)."));
            return null;
        }
        return total;
    }

    private static String because(String reason) {
        // Builds the suffix for record lines, giving nothing for a null or empty reason.
        return reason == null || reason.isEmpty() ? "" : ": " + reason;
    }

    private static String date(long ms) {
        // A new formatter is made on each call, with UK month abbreviations and a 24-hour clock in
        // the JVM's default time zone.
        return new SimpleDateFormat("d MMM yyyy HH:mm",
                Locale.UK).format(new Date(ms));
    }

    /** Logs an action, tells the other staff, and confirms back to non-player sources. */
    private static void record(CommandSourceStack src, String what, ServerPlayer target) {
        // The source's display name heads both the log line and the staff line.
        String by = src.m_81368_();
        Draroza.LOGGER.info("[staff] {} {}", by, what);
        Staff.tellStaff(src.m_81377_(), "§d[Staff] §7" + by + " " + what, target);
        // Sources that are not players get the line back directly.
        if (!(src.m_81373_() instanceof ServerPlayer)) {
            src.m_288197_(() -> Component.m_237113_("[Staff] " + by + " " + what), false);
        }
    }
}
