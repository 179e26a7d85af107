package com.draroza.world;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.draroza.Draroza;
import com.draroza.combat.CombatLog;
import com.draroza.core.Chat;
import com.draroza.core.PlayerData;
import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;
import com.draroza.map.WorldBorderGuard;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Where you wake up is a choice.
 *
 * On the first login the player is placed on land and offered the continents.
 * Pick one, and they are settled there and shown where to go next: the realm
 * list, the courts, founding a realm. Die with no home (or no bed), and the
 * world casts you back into your chosen land.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class ContinentSelect {

    // Flag that the player has chosen (or needs no choice).
    private static final String TAG_DONE = "wsFirstSpawnDone";
    // The chosen continent's key, kept to find them on death.
    private static final String TAG_LAND = "wsHomeland";
    // Up to HOMELAND_CHOICES homeland choices, on a cooldown between them.
    private static final String TAG_CHOICES = "wsHomelandChoices";
    /**
     * Holds epoch milliseconds as a string, and is read back with Long.parseLong.
     */
    private static final String TAG_CHOSEN_AT = "wsHomelandChosenAt";
    // Set once a new player has been given a random spot to stand in before they pick.
    private static final String TAG_SCATTERED = "wsFirstScatter";

    private static final int SEARCH_MARGIN = 512;
    private static final int MAX_ATTEMPTS = 14;

    private ContinentSelect() {}

    /** A place you can wake: a name for the menu and a rectangle of land. */
    public record Continent(String key, String label, String flavour,
                            int minX, int maxX, int minZ, int maxZ) {}

    /**
     * The rectangles can share ground: Near East's x range starts at 3600, inside Europe's and the
     * Mediterranean's which reach 5000 and 5200.
     */
    public static final List<Continent> CONTINENTS = List.of(
        new Continent("europe", "Europe",
            "Forest, river and cold northern seas: the cradle of kingdoms.",
            -4500, 5000, -17300, -12400),
        new Continent("mediterranean", "Mediterranean",
            "Olive coasts, old harbours and contested islands.",
            -4500, 5200, -12400, -8400),
        new Continent("east", "Near East",
            "Anatolia, the Levant and the Fertile Crescent, where the first cities rose.",
            3600, 8300, -13300, -8400));

    /** How often the world nudges players who still have not chosen. */
    private static final int REMIND_TICKS = 6_000;

    /** "Europe" as is, other continents named as "the X". */
    private static String place(Continent c) {
        // Only the "europe" key is left without "the".
        return c.key().equals("europe") ? c.label() : "the " + c.label();
    }

    /** The continent keys, for error text and the menu's fallback command. */
    private static String keys(String sep) {
        StringBuilder sb = new StringBuilder();
        for (Continent c : CONTINENTS) {
            // The separator goes before every key but the first, e.g. keys("|") gives
            // "europe|mediterranean|east".
            sb.append(sb.length() == 0 ? "" : sep).append(c.key());
        }
        return sb.toString();
    }

    // ── Choosing ──────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Already chosen: leave their spot alone.
        if (PlayerData.getBoolean(p, TAG_DONE)) return;

        // A player with a realm already chose before this system existed (or
        // was never fresh): settle them, never scatter.
        if (RealmState.get(p.server).realmOf(p.getUUID()) != null) {
            // Marking them done here means later logins and reminders skip them at once.
            PlayerData.putBoolean(p, TAG_DONE, true);
            return;
        }

        // Fresh arrival: stand them at a random spot on land while they
        // choose a continent.
        if (!PlayerData.getBoolean(p, TAG_SCATTERED)) {
            scatter(p, null);
            // The flag is set even when scatter found no land, so a fresh arrival is scattered at
            // most once.
            PlayerData.putBoolean(p, TAG_SCATTERED, true);
        }

        showMenu(p);
    }

    // Counts server ticks toward the next reminder.
    private static int tick = 0;

    /**
     * Periodically reminds players who have not chosen a homeland yet.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // The counter only advances on END, so the reminder comes every 6,000 server ticks, which
        // is five minutes at 20 ticks a second.
        if (++tick % REMIND_TICKS != 0) return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        RealmState state = RealmState.get(server);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Reminders also settle anyone who joined a realm in the meantime, so the check stops
            // for them.
            if (PlayerData.getBoolean(p, TAG_DONE)) continue;
            // Already in a realm: count them as settled.
            if (state.realmOf(p.getUUID()) != null) {
                PlayerData.putBoolean(p, TAG_DONE, true);
                continue;
            }
            var line = Component.literal("§6⚑ You have not chosen a homeland yet:");
            for (var c : CONTINENTS) {
                line.append(Component.literal(" "))
                    .append(Chat.button(c.label(), "/chooseland " + c.key(),
                        c.flavour(), ChatFormatting.GOLD));
            }
            p.sendSystemMessage(line);
        }
    }

    private static void showMenu(ServerPlayer p) {
        p.sendSystemMessage(Component.literal("§8§m                                        "));
        p.sendSystemMessage(Component.literal("§6§lWhere will your story begin?"));
        p.sendSystemMessage(Component.literal("§7You wake in an unknown land. Choose a homeland:"));
        for (Continent c : CONTINENTS) {
            MutableComponent line = Component.literal(" §6▸ ")
                .append(Component.literal(c.label()).setStyle(Style.EMPTY
                    .withColor(ChatFormatting.GOLD).withBold(true)
                    .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                        "/chooseland " + c.key()))))
                .append(Component.literal(" §7— " + c.flavour()));
            p.sendSystemMessage(line);
        }
        p.sendSystemMessage(Component.literal(
            "§8Click a name, or type §7/chooseland <" + keys("|") + ">§8."));
        p.sendSystemMessage(Component.literal("§8§m                                        "));
    }

    // ── Land ──────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("chooseland")
            // Bare /chooseland re-opens the menu.
            .executes(ctx -> {
                ServerPlayer p = ctx.getSource().getPlayer();
                // Issued from a non-player source, the bare command returns 0 without any message.
                if (p == null) return 0;
                showMenu(p);
                int left = DrarozaConfig.HOMELAND_CHOICES - choicesUsed(p);
                if (PlayerData.getBoolean(p, TAG_DONE)) {
                    p.sendSystemMessage(Component.literal(left > 0
                        ? "§8You may change your homeland §7" + left + "§8 more time" + (left == 1 ? "" : "s") + "."
                        : "§8Your homeland is settled; you have made all your choices."));
                }
                return 1;
            })
            .then(Commands.argument("continent", StringArgumentType.word())
                .executes(ContinentSelect::choose)));
    }

    /** How many homelands this player has chosen. Players settled before the
     *  choice system existed count as one, so they keep the pick they already
     *  made and only gain the ability to change later. */
    private static int choicesUsed(ServerPlayer p) {
        int n = PlayerData.getInt(p, TAG_CHOICES);
        // Only a stored count of zero is upgraded, and only once TAG_DONE is set.
        if (n == 0 && PlayerData.getBoolean(p, TAG_DONE)) n = 1;
        return n;
    }

    private static int choose(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer p = ctx.getSource().getPlayer();
        if (p == null) { ctx.getSource().sendFailure(Component.literal("§cPlayers only.")); return 0; }

        int max = DrarozaConfig.HOMELAND_CHOICES;
        int used = choicesUsed(p);
        // Checks run in this order: limit, then combat, then cooldown, and the key is checked only
        // after these. An unknown key can therefore still be answered with a cooldown message.
        if (used >= max) {
            ctx.getSource().sendFailure(Component.literal(
                "§cYou have chosen your homeland " + max + " times — it is settled."));
            return 0;
        }
        // Don't move a player in the middle of a fight.
        if (CombatLog.inCombat(p)) {
            ctx.getSource().sendFailure(Component.literal("§cNot in the middle of a fight."));
            return 0;
        }

        // Cooldown between choices, so re-picking is a change of heart and not a
        // way to hop continent every few minutes.
        long now = System.currentTimeMillis();
        long last = 0;
        // A missing or unparsable timestamp leaves last at 0, which skips the cooldown entirely.
        try { last = Long.parseLong(PlayerData.getString(p, TAG_CHOSEN_AT)); } catch (Exception ignored) {}
        long wait = DrarozaConfig.HOMELAND_COOLDOWN_MS - (now - last);
        if (last > 0 && wait > 0) {
            // Whole minutes are rounded down, e.g. 5,400,000 ms is 90 minutes and shows as "1h
            // 30m". Under a minute shows "0h 0m".
            long mins = wait / 60_000;
            ctx.getSource().sendFailure(Component.literal(
                "§cYou may choose again in §f" + (mins / 60) + "h " + (mins % 60) + "m§c."));
            return 0;
        }

        // All keys are lower-case, so matching ignores the case the player typed.
        String key = StringArgumentType.getString(ctx, "continent").toLowerCase();
        Continent chosen = byKey(key);
        if (chosen == null) {
            ctx.getSource().sendFailure(Component.literal(
                "§cUnknown land. Choose one of: §f" + keys("§c, §f") + "§c."));
            return 0;
        }
        settle(p, chosen);
        // A player settled before the counter existed counts as 1, so their first pick here stores
        // 2.
        PlayerData.putInt(p, TAG_CHOICES, used + 1);
        PlayerData.putString(p, TAG_CHOSEN_AT, Long.toString(now));

        // Equals max minus the count just stored.
        int left = max - used - 1;
        if (left > 0) {
            p.sendSystemMessage(Component.literal(
                "§8You may change your homeland §7" + left + "§8 more time"
                    + (left == 1 ? "" : "s") + ", no sooner than ten hours from now."));
        }
        return 1;
    }

    private static void settle(ServerPlayer p, Continent c) {
        // Order matters: the pin two lines below reads p.blockPosition() after the teleport. If
        // scatter finds no land, the player stays put and the pin is set where they already stand.
        scatter(p, c);
        PlayerData.putBoolean(p, TAG_DONE, true);
        PlayerData.putString(p, TAG_LAND, c.key());
        // Pin the respawn point to where they landed.
        p.setRespawnPosition(Level.OVERWORLD, p.blockPosition(), p.getYRot(), true, false);

        landfall(p, c);
        Draroza.LOGGER.info("[Draroza] {} chose homeland {}.", p.getGameProfile().getName(), c.key());
    }

    /**
     * Tells a newly landed player where to go next, left in chat as buttons
     * that can be clicked rather than recalled.
     */
    private static void landfall(ServerPlayer p, Continent c) {
        p.sendSystemMessage(Component.literal("§6⚑ You make landfall in §e" + place(c)
            + "§6. " + c.flavour()));
        // The commands a newcomer needs, as buttons.
        p.sendSystemMessage(Component.literal(" §6▸ ").append(
            Component.literal("[ Who rules here? ]").setStyle(Style.EMPTY
                .withColor(ChatFormatting.WHITE)
                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/realm list"))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    Component.literal("§7Every realm in the Old World."))))));
        p.sendSystemMessage(Component.literal(" §6▸ ").append(
            Component.literal("[ Offer your service ]").setStyle(Style.EMPTY
                .withColor(ChatFormatting.WHITE)
                .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/realm apply "))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    Component.literal("§7Lay your name before a court.\n"
                        + "§7Walls, food, and a war to fight tonight."))))));
        p.sendSystemMessage(Component.literal("§8 A crown costs days of work — most men serve one, and eat."
            + " Type §7/realm found§8 to see the bill."));
        p.sendSystemMessage(Component.literal("§8 Nobody hears you past 50 blocks."
            + " §7/shout§8 reaches the whole world."));

        // Announce the newcomer to the realms, unless he already serves one.
        herald(p, c);
    }

    /**
     * One line to everyone in a realm, so a landless player is findable and
     * can be summoned with a click.
     */
    private static void herald(ServerPlayer p, Continent c) {
        // Players already in a realm are not announced.
        if (RealmState.get(p.server).realmOf(p.getUUID()) != null) return;

        String name = p.getGameProfile().getName();
        var line = Component.literal("§6⚑ A ship makes landfall in §e" + place(c)
                + "§6. §e" + name + "§6 seeks a lord.  ")
            .append(Component.literal("[ Offer service ]").setStyle(Style.EMPTY
                .withColor(ChatFormatting.WHITE).withBold(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                    "/realm court summon " + name))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    Component.literal("§7Summon " + name + " to your banner.")))));

        var rs = RealmState.get(p.server);
        for (ServerPlayer o : p.server.getPlayerList().getPlayers()) {
            // The newcomer never receives their own herald line.
            if (o == p) continue;
            // Only players in a realm see the offer.
            if (rs.realmOf(o.getUUID()) == null) continue;
            o.sendSystemMessage(line);
        }
        Draroza.LOGGER.info("[Draroza] herald: {} seeks a lord in {}.", name, c.key());
    }

    /**
     * Send the player to a random dry spot in a land.
     *
     * With a given land (the pick-your-homeland case) it searches that land's
     * rectangle. With none (the fresh-arrival case) it searches the rectangle
     * spanning all continents. Gives up after MAX_ATTEMPTS tries.
     */
    private static void scatter(ServerPlayer p, Continent land) {
        ServerLevel level = p.server.getLevel(Level.OVERWORLD);
        if (level == null) return;

        int minX = land != null ? land.minX() : WorldBorderGuard.MIN_X;
        int maxX = land != null ? land.maxX() : WorldBorderGuard.MAX_X;
        int minZ = land != null ? land.minZ() : WorldBorderGuard.MIN_Z;
        int maxZ = land != null ? land.maxZ() : WorldBorderGuard.MAX_Z;
        // Stay off the map's outer band, so nobody comes ashore at the rim of
        // the terrain.
        minX = Math.max(minX, WorldBorderGuard.MIN_X + SEARCH_MARGIN);
        maxX = Math.min(maxX, WorldBorderGuard.MAX_X - SEARCH_MARGIN);
        minZ = Math.max(minZ, WorldBorderGuard.MIN_Z + SEARCH_MARGIN);
        // These bounds sit 512 blocks (SEARCH_MARGIN) inside the all-continent rectangle: -4500 +
        // 512 = -3988 and -8400 - 512 = -8912. A continent's own edges are only cut where they
        // reach past them.
        maxZ = Math.min(maxZ, WorldBorderGuard.MAX_Z - SEARCH_MARGIN);

        ServerChunkCache cs = level.getChunkSource();
        ChunkGenerator gen = cs.getGenerator();
        RandomState randomState = cs.randomState();

        for (int i = 0; i < MAX_ATTEMPTS; i++) {
            // nextInt excludes its bound, so maxX itself is never drawn. Math.max(1, ...) keeps
            // the bound positive, because nextInt throws on zero or a negative bound when the
            // clamps leave an empty range.
            int x = minX + level.getRandom().nextInt(Math.max(1, maxX - minX));
            int z = minZ + level.getRandom().nextInt(Math.max(1, maxZ - minZ));
            // Never settle a player past the real border.
            if (WorldBorderGuard.outside(x, z)) continue;
            // Ask the generator for the terrain height before loading the chunk.
            int y = gen.getBaseHeight(x, z, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                level, randomState);
            if (y <= level.getSeaLevel() + 1) continue; // open sea: skip

            // The shift turns a block coordinate into a chunk coordinate and rounds toward
            // negative infinity, e.g. -3988 >> 4 = -250.
            level.getChunk(x >> 4, z >> 4); // ensure loaded before reading its heightmap
            // Prefer the loaded surface height, ignoring leaves.
            int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // The loaded height replaces the generator's estimate only when it is above the world
            // floor, so an unfilled heightmap cannot drop the player to the bottom of the world.
            if (top > level.getMinBuildHeight() + 1) y = top;
            BlockPos feet = new BlockPos(x, y, z);
            // Adding 0.5 stands the player in the centre of the block, not on its corner.
            p.teleportTo(level, x + 0.5, y, z + 0.5, p.getYRot(), p.getXRot());
            // Server-side respawn pin at the new spot.
            p.setRespawnPosition(Level.OVERWORLD, feet, p.getYRot(), true, false);
            return;
        }
        Draroza.LOGGER.warn("[Draroza] continent scatter: found no land for {} after {} tries.",
            p.getGameProfile().getName(), MAX_ATTEMPTS);
    }

    /**
     * Stop vanilla dropping you at your bed or world spawn: return you to the
     * land you chose. (A bed still works, if you deliberately slept at one:
     * that is your home by your own hand.)
     */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Only the death-return; the way back from The End is left to vanilla.
        if (event.isEndConquered()) return;
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Slept at a real bed: that is home, and vanilla has already set it.
        if (p.getRespawnPosition() != null && !p.isRespawnForced()) return;

        Continent c = byKey(homelandOf(p));
        if (c == null) return; // not yet chosen: leave them where they stand

        scatter(p, c);
        Draroza.LOGGER.info("[Draroza] {} died and was cast back into {} at {},{},{}.",
            p.getGameProfile().getName(), c.key(), p.blockPosition().getX(),
            p.blockPosition().getY(), p.blockPosition().getZ());
        p.sendSystemMessage(Component.literal("§7You wake somewhere far from where you fell,"
            + " on the shores of §f" + place(c) + "§7. §8(Sleep in a bed to wake there instead.)"));
    }

    public static Continent byKey(String key) {
        // A null or unmatched key returns null, and callers treat that as no homeland.
        for (Continent c : CONTINENTS) if (c.key().equals(key)) return c;
        return null;
    }

    public static String homelandOf(ServerPlayer p) {
        return PlayerData.getString(p, TAG_LAND);
    }
}
