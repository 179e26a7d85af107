/*
 * Builds the Brigadier "camp" command tree, whose handlers read and change the shared camp
 * registry (CampState) and report back in chat. The read-only subcommands (list, census, here,
 * info, probe) only gather and format data. The changing ones (pop, wipe, doom, rebuild) edit a
 * camp's fields or entities and leave the rest of the work to a later sweep run elsewhere. Camps
 * are looked up by their id word through CampState.byId. Success goes through say or audit and
 * returns 1; failure goes through fail and returns 0. Every change also goes through audit, so it
 * leaves a warning line in the server log.
 */
package com.draroza.camps;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.draroza.Draroza;
import com.draroza.core.RealmState;
import com.draroza.map.WorldBorderGuard;
import com.draroza.realm.Realm;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The "camp" command node: what camps are out there, where, how they are doing,
 * and the levers for forcing each stage of their life (site, populate, wipe,
 * doom, rebuild).
 */
public final class CampCommands {

    private CampCommands() {}

    /**
     * The id argument is a StringArgumentType.word, so an id containing spaces cannot be typed.
     * Each id or coordinate subcommand runs only when all of its arguments are given. Probe's x
     * and z are limited to ±30,000,000.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("camp")
                .then(Commands.m_82127_("list").executes(CampCommands::list))
                .then(Commands.m_82127_("census").executes(CampCommands::census))
                .then(Commands.m_82127_("here").executes(CampCommands::here))
                .then(Commands.m_82127_("spawn").executes(CampCommands::spawn))
                .then(Commands.m_82127_("info")
                        .then(Commands.m_82129_("id", StringArgumentType.word()).executes(CampCommands::info)))
                .then(Commands.m_82127_("pop")
                        .then(Commands.m_82129_("id", StringArgumentType.word()).executes(CampCommands::pop)))
                .then(Commands.m_82127_("wipe")
                        .then(Commands.m_82129_("id", StringArgumentType.word()).executes(CampCommands::wipe)))
                .then(Commands.m_82127_("doom")
                        .then(Commands.m_82129_("id", StringArgumentType.word()).executes(CampCommands::doom)))
                .then(Commands.m_82127_("rebuild")
                        .then(Commands.m_82129_("id", StringArgumentType.word()).executes(CampCommands::rebuild)))
                .then(Commands.m_82127_("probe")
                        .then(Commands.m_82129_("x", IntegerArgumentType.integer(-30_000_000, 30_000_000))
                                .then(Commands.m_82129_("z", IntegerArgumentType.integer(-30_000_000, 30_000_000))
                                        .executes(CampCommands::probe))));
    }

    /**
     * Prints a header with the record count against GLOBAL_CAMP_CAP, then one line per camp in the
     * map's iteration order.
     */
    private static int list(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        CampState cs = CampState.get(src.m_81377_());
        if (cs.camps.isEmpty()) return say(src, "§7No camps sited yet.");
        say(src, "§6⛺ Camps §7(" + cs.camps.size() + "/" + CampConfig.GLOBAL_CAMP_CAP + ")");
        long now = System.currentTimeMillis();
        for (Camp c : cs.camps.values()) {
            // A repopulateAtMs of 0 reads as manned, a time already passed reads as due, and a
            // future time shows whole minutes left. Integer division rounds down, so 150,000 ms
            // left shows "2m" and anything under a minute shows "0m".
            String when = c.repopulateAtMs == 0
                    ? "§7manned"
                    : now >= c.repopulateAtMs ? "§edue" : "§7in §f" + (c.repopulateAtMs - now) / 60_000 + "m";
            say(src, "  §8" + c.id + " §f" + c.name
                    + (c.hostile() ? " §4hostile" : " §7neutral")
                    + " §7@ §f" + c.x + " " + c.y + " " + c.z
                    + " §7men §f" + c.ghosts.size() + "/" + c.size
                    + " §7wipes §f" + c.wipes + " " + when
                    + (c.doomed ? " §cDOOMED" : ""));
        }
        return 1;
    }

    /**
     * Makes one pass over all camps, and a camp can add to several tallies at once, for example
     * one that is hostile, built and manned.
     */
    private static int census(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        CampState cs = CampState.get(src.m_81377_());
        int hostile = 0, built = 0, manned = 0;
        for (Camp c : cs.camps.values()) {
            if (c.hostile()) hostile++;
            if (c.built) built++;
            if (!c.ghosts.isEmpty()) manned++;
        }
        say(src, "§6⛺ Camp census");
        say(src, "  §7records §f" + cs.camps.size() + "§8/" + CampConfig.GLOBAL_CAMP_CAP
                + " §7· hostile §f" + hostile
                + " §7· built §f" + built
                + " §7· manned §f" + manned);
        say(src, "  §7members §f" + cs.totalGhosts() + "§8/" + CampConfig.GLOBAL_CAMP_RECRUITS
                + " §7· loaded §f" + CampLifecycle.loadedGhosts(cs) + "§8/" + CampConfig.LOADED_CAMP_RECRUITS);
        // The minutes shown are the cooldown minus the time since lastSitedMs, clamped at zero.
        // Sited 600,000 ms ago with a 900,000 ms cooldown gives 300,000 / 60,000 = 5m; once the
        // cooldown has passed, the negative result is clamped to 0.
        say(src, "  §7ids retired §f" + cs.retiredIds.size()
                + " §7· next siting in §f" + Math.max(0, (CampConfig.SITE_COOLDOWN_MS
                - (System.currentTimeMillis() - cs.lastSitedMs)) / 60_000) + "m");

        // Ownerless recruits that carry no camp tag: these come from some other
        // spawner, not from the camps.
        int strays = 0;
        // Walks every entity in every server level on each call, so the cost grows with the number
        // of loaded entities. A recruit counts only when it has no owner and its persistent data
        // lacks the Camps.TAG_CAMP key.
        for (ServerLevel l : src.m_81377_().m_129785_())
            for (Entity e : l.m_8583_())
                if (e instanceof AbstractRecruitEntity r
                        && r.getOwnerUUID() == null && !r.getPersistentData().m_128441_(Camps.TAG_CAMP))
                    strays++;
        say(src, "  §7ownerless recruits with NO camp tag: §f" + strays
                + (strays > 0 ? " §8(a patrol spawner is still on)" : ""));
        return 1;
    }

    /**
     * Picks the camp nearest the command source by horizontal distance only. Height and each
     * camp's dimension are ignored.
     */
    private static int here(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        CampState cs = CampState.get(src.m_81377_());
        BlockPos at = BlockPos.m_274446_(src.m_81371_());
        Camp best = null;
        long bestD = Long.MAX_VALUE;
        for (Camp c : cs.camps.values()) {
            // The differences fit in an int, but the squares are taken in long. With coordinates
            // of up to 30,000,000, a squared distance can pass the int range.
            long dx = c.x - at.m_123341_(), dz = c.z - at.m_123343_();
            long d = dx * dx + dz * dz;
            // The strict less-than means that on a tie the camp met first in iteration order wins.
            // Camp at x 100, z 40 and source at x 70, z 0 gives dx 30, dz 40, d 2500, shown as 50
            // blocks.
            if (d < bestD) { bestD = d; best = c; }
        }
        if (best == null) return say(src, "§7No camps sited yet.");
        return say(src, "§7Nearest: §f" + best.name + " §8" + best.id
                + " §7at §f" + best.x + " " + best.y + " " + best.z
                + " §7(§f" + (long) Math.sqrt(bestD) + "§7 blocks)");
    }

    private static int info(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        CampState cs = CampState.get(src.m_81377_());
        RealmState rs = RealmState.get(src.m_81377_());
        // An unknown id fails before any other state is read.
        Camp c = cs.byId(StringArgumentType.getString(ctx, "id"));
        if (c == null) return fail(src, "No such camp.");
        long now = System.currentTimeMillis();

        say(src, "§6⛺ " + c.name + " §8" + c.id);
        say(src, "  §7at §f" + c.x + " " + c.y + " " + c.z + " §7in §f" + c.dimension);
        say(src, "  §7design §f" + (c.design == null || c.design.isEmpty() ? "(not built yet)" : c.design)
                + " §7· footprint §f" + c.footprint + " §7· tier §f" + c.tierSize);
        say(src, "  §7stance §f" + (c.hostile() ? "hostile" : "neutral")
                + (c.hostile() ? " §8(" + (c.bornHostile ? "always were brigands" : "we made them brigands") + ")" : "")
                + " §7· size §f" + c.size + " §7· built §f" + c.built + " §7· wood §f" + c.wood);
        say(src, "  §7men §f" + c.ghosts.size() + " §7· wipes §f" + c.wipes
                + " §7· props §f" + c.props.size()
                + " §7· repop " + (c.repopulateAtMs == 0
                ? "§fmanned" : now >= c.repopulateAtMs ? "§edue" : "§f" + (c.repopulateAtMs - now) / 60_000 + "m"));

        if (c.grudges.isEmpty() && c.loneGrudges.isEmpty()) {
            say(src, "  §7bears no grudge");
        } else {
            List<String> names = new ArrayList<>();
            for (var e : c.grudges.entrySet()) {
                // A grudge whose key matches no realm in RealmState is shown by its raw key
                // instead of a display name.
                Realm r = rs.realm(e.getKey());
                // Time left is shown in whole hours, so 7,200,000 ms shows "2h". Zero or less
                // shows "lapsed", even though the entry is still listed.
                long left = e.getValue().untilMs - now;
                names.add((r == null ? e.getKey() : r.displayName)
                        + " §8x" + e.getValue().count + " " + (left > 0 ? left / 3_600_000 + "h" : "lapsed"));
            }
            say(src, "  §4grudge against §f" + String.join("§7, §f", names)
                    + (c.loneGrudges.isEmpty() ? "" : " §7+ §f" + c.loneGrudges.size() + " §7landless"));
        }
        // Temper and admission come from CampWelcome and gate blocks from CampGate.positions,
        // which is called twice here. Hires is the sum of all values in c.hires, not the number of
        // entries.
        say(src, "  §7temper §f" + CampWelcome.temperOf(c)
                + " §7· gate " + (CampGate.positions(c).length == 0 ? "§8none" : "§f" + CampGate.positions(c).length + " block(s)")
                + " §7· hires §f" + c.hires.values().stream().mapToInt(Integer::intValue).sum()
                + " §7· marks §f" + c.wanted.size()
                + " §7· raiders §f" + c.raids.size());

        // Only a player source gets a verdict: refuse returns null to admit, and otherwise a
        // reason string that is shown.
        if (src.m_81373_() instanceof ServerPlayer asker) {
            String why = CampWelcome.refuse(cs, rs, c, asker);
            say(src, "  §7for you: " + (why == null ? "§aadmitted" : "§crefused §7— " + why));
        }
        return 1;
    }

    private static int spawn(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // Needs a player source, because CampSiting.find is handed that player along with both
        // states.
        if (!(src.m_81373_() instanceof ServerPlayer p)) return fail(src, "Run this as a player.");
        MinecraftServer server = src.m_81377_();
        Camp c = CampSiting.find(server, RealmState.get(server), CampState.get(server), p);
        // A null from find is reported as a failure that quotes SITE_ATTEMPTS as the number of
        // tries.
        if (c == null) return fail(src, "No site passed the ladder in " + CampConfig.SITE_ATTEMPTS + " attempts.");
        return audit(src, "sited camp " + c.id + " at " + c.x + " " + c.y + " " + c.z,
                "§aSited §f" + c.name + " §7at §f" + c.x + " " + c.y + " " + c.z
                        + " §8(" + (c.hostile() ? "hostile" : "neutral") + ", size " + c.size
                        + ") — it materialises when someone loads that chunk.");
    }

    private static int pop(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        CampState cs = CampState.get(src.m_81377_());
        Camp c = cs.byId(StringArgumentType.getString(ctx, "id"));
        if (c == null) return fail(src, "No such camp.");
        // One millisecond before now keeps the value non-zero, so it does not read as manned,
        // while now >= repopulateAtMs makes it read as due.
        c.repopulateAtMs = System.currentTimeMillis() - 1;
        cs.m_77762_();
        return audit(src, "forced repopulate of " + c.id,
                "§aRepopulate due — it fills on the next sweep (§f≤10s§a) if its chunk is loaded "
                        + "and no player is within §f" + CampConfig.NO_POP_RADIUS + "§a blocks.");
    }

    private static int wipe(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.m_81377_();
        CampState cs = CampState.get(server);
        Camp c = cs.byId(StringArgumentType.getString(ctx, "id"));
        if (c == null) return fail(src, "No such camp.");
        // A dimension that does not resolve skips the kill loop entirely and reports 0 killed.
        ServerLevel level = CampLifecycle.levelOf(server, c.dimension);
        int killed = 0;
        if (level != null)
            for (UUID g : new ArrayList<>(c.ghosts)) {
                // Each ghost UUID is looked up only in the camp's own dimension. Anything not
                // found there as a LivingEntity is skipped and not counted.
                Entity e = level.m_8791_(g);
                if (e instanceof LivingEntity le) { le.m_6074_(); killed++; }
            }
        return audit(src, "wiped camp " + c.id + " (" + killed + " killed)",
                "§aKilled §f" + killed + "§a. Anything in an unloaded chunk is untouched — "
                        + "the camp only counts as wiped when its registry empties.");
    }

    private static int doom(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        CampState cs = CampState.get(src.m_81377_());
        Camp c = cs.byId(StringArgumentType.getString(ctx, "id"));
        if (c == null) return fail(src, "No such camp.");
        // Only the doomed flag and a zero doomedAtMs are set here. Running the command twice just
        // writes the same values again.
        c.doomed = true;
        c.doomedAtMs = 0L;
        cs.m_77762_();
        return audit(src, "doomed camp " + c.id, "§aMarked for retirement — it is removed on the next sweep, props and all.");
    }

    private static int rebuild(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        MinecraftServer server = src.m_81377_();
        CampState cs = CampState.get(server);
        Camp c = cs.byId(StringArgumentType.getString(ctx, "id"));
        if (c == null) return fail(src, "No such camp.");
        ServerLevel level = CampLifecycle.levelOf(server, c.dimension);
        // Unlike wipe, rebuild fails outright when the camp's dimension does not resolve, because
        // stripping needs a level.
        if (level == null) return fail(src, "That camp's dimension is not loaded.");
        // The prop count is read before CampBuilder.strip, so the message reports how many props
        // existed before stripping.
        int had = c.props.size();
        CampBuilder.strip(level, c);
        // built is cleared only after the strip, and the rebuild itself is left to the sweep that
        // the chat message refers to.
        c.built = false;
        cs.m_77762_();
        return audit(src, "rebuild queued for " + c.id + " (stripped " + had + " props)",
                "§aStripped §f" + had + "§a props. It rebuilds on the next sweep (§f≤10s§a) "
                        + "if its chunk is loaded — stand near it, not in another dimension.");
    }

    /** Ask the generator what height it reports, without generating a chunk. */
    private static int probe(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        int x = IntegerArgumentType.getInteger(ctx, "x");
        int z = IntegerArgumentType.getInteger(ctx, "z");
        ServerLevel level = src.m_81372_();

        // The chunk count taken before and after the height query shows whether the generator call
        // caused chunks to load.
        int before = level.m_7726_().m_8482_();
        int sampled;
        // Catches Throwable, so any error from the generator becomes a chat failure instead of
        // escaping the command.
        try {
            // ChunkGenerator#getBaseHeight(x, z, WORLD_SURFACE_WG, level, randomState).
            var gen = level.m_7726_().m_8481_();
            var rnd = level.m_7726_().m_214994_();
            sampled = gen.m_214096_(x, z, Heightmap.Types.WORLD_SURFACE_WG, level, rnd);
        } catch (Throwable t) {
            return fail(src, "getBaseHeight refused: " + t);
        }
        int after = level.m_7726_().m_8482_();
        // The real surface heightmap is read only if the position at the sampled height is already
        // loaded. Otherwise that read is skipped.
        boolean loaded = level.m_46749_(new BlockPos(x, sampled, z));

        say(src, "§6⛺ probe §f" + x + " " + z);
        say(src, "  §7sampled surface §f" + sampled + " §8(WORLD_SURFACE_WG, no chunk requested)");
        say(src, "  §7loaded chunks §f" + before + " §7→ §f" + after
                + (after == before ? " §a(unchanged — good)" : " §c(CHANGED — siting is generating chunks)"));
        if (loaded) {
            say(src, "  §7real surface here §f" + level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z)
                    + " §8(chunk is loaded)");
        } else {
            say(src, "  §8that chunk is not loaded; go there and compare against the real surface");
        }
        say(src, "  §7sea level §f" + level.m_5736_() + " §7· border §f"
                + (WorldBorderGuard.outside(x, z) ? "OUTSIDE" : "inside"));
        return 1;
    }

    /**
     * Writes to the log at warn level with the "[wsdebug]" prefix, followed by the source's
     * m_81368_ value and logLine, then sends the chat line. Always returns 1.
     */
    private static int audit(CommandSourceStack src, String logLine, String chatLine) {
        Draroza.LOGGER.warn("[wsdebug] {} :: {}", src.m_81368_(), logLine);
        say(src, chatLine);
        return 1;
    }

    private static int say(CommandSourceStack src, String msg) {
        // The message text is passed as a supplier, so the component is built only when it is
        // needed. The constant 1 lets a handler end with return say(...).
        src.m_288197_(() -> Component.m_237113_(msg), false);
        return 1;
    }

    /**
     * Returning 0 marks the command as failed, which lets handlers end with return fail(...).
     */
    private static int fail(CommandSourceStack src, String msg) {
        src.m_81352_(Component.m_237113_(msg));
        return 0;
    }
}
