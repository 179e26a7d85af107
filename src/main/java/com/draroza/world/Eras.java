package com.draroza.world;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.draroza.Draroza;
import com.draroza.core.News;
import com.draroza.sound.Cues;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The Ages of the world.
 *
 * <p>The world keeps one age at a time (OFF..STEEL): the recipes of later ages are held back when
 * recipes load, matched by recipe <em>id</em> or by the id of their result, and blocks of a later age
 * cannot be placed by non-operators.</p>
 *
 * <p>The age is held in the overworld's {@link SavedData} and mirrored to
 * {@code config/draroza-era.txt}. Set with {@code /era}; every change is heralded to all players.</p>
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class Eras {

    private Eras() {}

    /**
     * Names are stored in the age file and in the world's saved data, and held() and reached()
     * compare ordinals. Renaming or reordering constants therefore changes which saved ages load
     * and which crafts are gated.
     */
    public enum Era {
        OFF("No age", ""),
        COPPER("The Copper Age", "Copper is worked on copper anvils. Bronze waits to be discovered."),
        BRONZE("The Bronze Age", "Bronze is cast and the bronze anvil rings. Iron waits to be discovered."),
        IRON("The Iron Age", "The bloomery burns and wrought iron is forged. Steel waits to be discovered."),
        STEEL("The Age of Steel", "The blast furnace roars. Every craft of the smith is open to the realms.");

        public final String title;
        public final String line;

        Era(final String title, final String line) {
            this.title = title;
            this.line = line;
        }
    }

    /** One age's locks: the TFC recipe ids and result ids it opens. */
    private record Lock(Era opens, Set<String> recipes, Set<String> outputs) {}

    /**
     * Each lock's ids stay held while the age is below its opens value, and ids match exactly. In
     * COPPER all three locks hold; in IRON only the STEEL lock does.
     */
    private static final List<Lock> LOCKS = List.of(
        new Lock(Era.BRONZE,
            Set.of("tfc:alloy/bronze", "tfc:alloy/bismuth_bronze", "tfc:alloy/black_bronze"),
            Set.of("tfc:metal/anvil/bronze", "tfc:metal/anvil/bismuth_bronze", "tfc:metal/anvil/black_bronze")),
        new Lock(Era.IRON,
            Set.of("tfc:bloomery/raw_iron_bloom"),
            Set.of("tfc:bloomery", "tfc:metal/anvil/wrought_iron")),
        new Lock(Era.STEEL,
            Set.of("tfc:blast_furnace/pig_iron",
                "tfc:alloy/weak_steel", "tfc:alloy/weak_red_steel", "tfc:alloy/weak_blue_steel"),
            Set.of("tfc:blast_furnace",
                "tfc:metal/anvil/steel", "tfc:metal/anvil/black_steel",
                "tfc:metal/anvil/red_steel", "tfc:metal/anvil/blue_steel")));

    // ---------------- the file (also the recipe-filter's read path) ----------------

    private static Era era;

    /** The age file: names the age; lines starting with '#' are comments. */
    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("draroza-era.txt");
    }

    /**
     * The file is read on the first call of each server start. After that the cached age is returned
     * until save() changes it. A missing, unreadable or unrecognised file leaves OFF.
     */
    public static Era current() {
        if (era == null) {
            era = Era.OFF;
            try {
                if (Files.exists(file())) {
                    // Comment lines are blanked before trimming, so "bronze\n# note\n" becomes
                    // "BRONZE". Two non-comment lines leave an inner newline and match no age.
                    final String s = Files.readString(file(), StandardCharsets.UTF_8)
                        .replaceAll("(?m)^\\s*#.*$", "").trim().toUpperCase(Locale.ROOT);
                    for (final Era e : Era.values()) {
                        if (e.name().equals(s)) {
                            era = e;
                        }
                    }
                }
            } catch (final Exception e) {
                Draroza.LOGGER.error("[Draroza] could not read {}", file(), e);
            }
        }
        return era;
    }

    /**
     * The in-memory age changes before the write, so a failed write still moves current() and the
     * next recipe filter to the new age for this run.
     */
    private static void save(final Era e) {
        era = e;
        try {
            Files.writeString(file(),
                e.name().toLowerCase(Locale.ROOT) + "\n"
                    + "# the age of the world: off, copper, bronze, iron, steel (set with /era; read when data loads)\n",
                StandardCharsets.UTF_8);
        } catch (final Exception x) {
            Draroza.LOGGER.error("[Draroza] could not write {}", file(), x);
        }
    }

    // ---------------- the recipe filter ----------------

    /** Whether an age denies this recipe. OFF denies nothing. Later ages never re-lock earlier crafts. */
    private static boolean held(final Era now, final String recipeId, final String outputId) {
        if (now == Era.OFF) {
            return false;
        }
        for (final Lock lock : LOCKS) {
            // Example: in BRONZE (ordinal 2) the IRON lock (3) still holds "tfc:bloomery", while
            // the BRONZE lock no longer holds anything. Either the recipe id or the result id
            // being listed is enough.
            if (now.ordinal() < lock.opens.ordinal()
                && (lock.recipes.contains(recipeId) || lock.outputs.contains(outputId))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drop the age's gated recipes, and those switched off in the recipe config, from the loaded
     * {@link RecipeManager}.
     */
    public static void filter(final RecipeManager manager) {
        final Era now = current();
        // Called before the early return below, so it runs on every filter pass, even one that
        // drops nothing.
        RecipeConfig.forget();
        // With no age and nothing switched off, the manager is left exactly as loaded.
        if (now == Era.OFF && RecipeConfig.disabled().isEmpty()) {
            return;
        }
        final List<Recipe<?>> kept = new ArrayList<>();
        int held = 0;
        for (final Recipe<?> recipe : manager.m_44051_()) {
            // An empty or unreadable result stays "", which no lock's outputs contain, so only the
            // recipe id can hold such a recipe.
            String out = "";
            try {
                final ItemStack stack = recipe.m_8043_(RegistryAccess.f_243945_);
                final ResourceLocation key =
                    stack == null || stack.m_41619_() ? null : ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                if (key != null) {
                    out = key.toString();
                }
            } catch (final Exception ignored) {
                // a recipe whose result cannot be read is judged by id alone
            }
            if (held(now, recipe.m_6423_().toString(), out)
                || RecipeConfig.off(recipe.m_6423_().toString(), out)) {
                held++;
            } else {
                kept.add(recipe);
            }
        }
        // Only the kept recipes are handed back; held ones are counted, not stored.
        manager.m_44024_(kept);
        Draroza.LOGGER.info("[Draroza] {}: {} recipe(s) held back (later ages, and config/draroza-recipes.txt).",
            now.title, held);
    }

    /** Belt-and-braces behind the recipe lock: a block of a later age cannot be set down. */
    @SubscribeEvent
    public static void onPlace(final BlockEvent.EntityPlaceEvent event) {
        final Era now = current();
        // Entities other than server players, and players for whom m_20310_(2) is true, place
        // freely.
        if (now == Era.OFF || !(event.getEntity() instanceof ServerPlayer player) || player.m_20310_(2)) {
            return;
        }
        final ResourceLocation key =
            ForgeRegistries.BLOCKS.getKey(event.getPlacedBlock().m_60734_());
        // The empty recipe id leaves only the outputs sets to match against the block's id. In
        // COPPER or BRONZE, placing "tfc:bloomery" is cancelled.
        if (key != null && held(now, "", key.toString())) {
            event.setCanceled(true);
            player.m_5661_(Component.m_237113_("§c" + now.title + " has not reached that craft yet."), true);
        }
    }

    // ---------------- /era ----------------

    /** Registers {@code /era}: anyone may read the age, operators may set it. */
    @SubscribeEvent
    public static void onRegisterCommands(final RegisterCommandsEvent event) {
        final LiteralArgumentBuilder<CommandSourceStack> era = Commands.m_82127_("era")
            .executes(Eras::status);
        // "start" is the literal that opens COPPER; there is no "copper" literal. Only bare /era
        // has no requires check.
        era.then(Commands.m_82127_("start").requires(s -> s.m_6761_(2)).executes(c -> set(c, Era.COPPER)));
        era.then(Commands.m_82127_("bronze").requires(s -> s.m_6761_(2)).executes(c -> set(c, Era.BRONZE)));
        era.then(Commands.m_82127_("iron").requires(s -> s.m_6761_(2)).executes(c -> set(c, Era.IRON)));
        era.then(Commands.m_82127_("steel").requires(s -> s.m_6761_(2)).executes(c -> set(c, Era.STEEL)));
        era.then(Commands.m_82127_("off").requires(s -> s.m_6761_(2)).executes(c -> set(c, Era.OFF)));
        event.getDispatcher().register(era);
    }

    private static int status(final CommandContext<CommandSourceStack> ctx) {
        final Era now = current();
        ctx.getSource().m_288197_(() -> Component.m_237113_(now == Era.OFF
            ? "§7The world keeps no ages: every craft is open."
            : "§6" + now.title + "§7 -- " + now.line), false);
        return 1;
    }

    private static int set(final CommandContext<CommandSourceStack> ctx, final Era to) {
        final MinecraftServer server = ctx.getSource().m_81377_();
        final Era from = current();
        // Choosing the current age again reports an error, returns 0 and starts no reload or
        // herald.
        if (from == to) {
            ctx.getSource().m_81352_(Component.m_237113_("The world is already in " + to.title + "."));
            return 0;
        }
        // The file and in-memory age change first, so the recipe filter run by the reload reads
        // the new age through current().
        save(to);
        WorldAge.get(server).set(to);
        // write the world's saved data now, before the reload
        server.m_129783_().m_8895_().m_78151_();
        Draroza.LOGGER.info("[Draroza] {} set the age: {} -> {}", ctx.getSource().m_81368_(), from, to);
        ctx.getSource().m_288197_(() -> Component.m_237113_("§7Reloading the world's crafts for " + to.title + "..."), true);
        // whenComplete may fire off the server thread, so execute moves the messages and herald
        // back onto it. The command itself returns 1 before the reload finishes.
        server.m_129861_(server.m_129891_().m_10523_()).whenComplete((v, err) -> server.execute(() -> {
            if (err != null) {
                // the reload failed but the age is saved: say so, and still record the turn
                ctx.getSource().m_81352_(Component.m_237113_("The reload failed: " + err.getMessage()));
                AgeChronicle.ageTurned(server, from, to);
                return;
            }
            herald(server, from, to);
        }));
        return 1;
    }

    // ---------------- the age folded into the world (server-info ping + MOTD) ----------------

    /** The admin's MOTD captured once; the age line is always computed from that base, never stacked. */
    private static String baseMotd;

    public static final String SEASON = "Rising Banners";

    /** One place computes the second MOTD line: the season always, with the age once one is set. */
    private static void motd(final MinecraftServer server) {
        // The base is captured once per start, since onStarted clears it. Only the text before the
        // first newline is kept, so "Welcome\nold" becomes "Welcome\nThe Bronze Age · Rising
        // Banners" in BRONZE.
        if (baseMotd == null) {
            final String cur = server.m_129916_() == null ? "" : server.m_129916_();
            final int newline = cur.indexOf('\n');
            baseMotd = newline >= 0 ? cur.substring(0, newline) : cur;
        }
        final Era now = current();
        server.m_129989_(baseMotd + "\n" + (now == Era.OFF ? SEASON : now.title + " · " + SEASON));
    }

    /** Each start reads the age file afresh, as its data loads, not the age an earlier start in this process read. */
    @SubscribeEvent
    public static void onAboutToStart(final ServerAboutToStartEvent event) {
        era = null;
    }

    /**
     * On start, reconciles the world's saved age with the age file: a fresh world takes the file's age;
     * otherwise the world's age wins, is written back to the file and the recipes are reloaded.
     */
    @SubscribeEvent
    public static void onStarted(final ServerStartedEvent event) {
        final MinecraftServer server = event.getServer();
        // Cleared so each start captures the base line afresh instead of reusing one from an
        // earlier start.
        baseMotd = null;
        final WorldAge rec = WorldAge.get(server);
        final Era file = current();
        // Null means the saved data held no age, or held a name no constant matches.
        if (rec.era == null) {
            // From here on the world stores an age, even OFF, so a later edit to the file is
            // overridden by the world on the next start.
            rec.set(file); // a fresh world joins the file's age
        } else if (rec.era != file) {
            // the world wins: restore its age to the file and reload its crafts
            final Era world = rec.era;
            Draroza.LOGGER.warn("[Draroza] config/draroza-era.txt says {} but this world is in {}: "
                + "restoring {} and reloading its crafts", file, world, world);
            // The recipes already loaded were filtered with the file's age. Saving first makes the
            // reload below filter with the world's age instead. No herald is sent for this turn.
            save(world);
            server.m_129861_(server.m_129891_().m_10523_()).whenComplete((v, err) -> {
                if (err != null) {
                    Draroza.LOGGER.error("[Draroza] reload for {} failed", world, err);
                }
            });
        }
        // Runs after any save() above, so the line shows the world's age.
        motd(server);
    }

    // ---------------- the world's memory ----------------

    public static final class WorldAge extends SavedData {
        private static final String DATA_NAME = "draroza_era";

        Era era;

        static WorldAge get(final MinecraftServer server) {
            return server.m_129783_().m_8895_().m_164861_(WorldAge::load, WorldAge::new, DATA_NAME);
        }

        void set(final Era e) {
            era = e;
            m_77762_();
        }

        /**
         * An absent or unknown name leaves era null, which onStarted treats as a fresh world.
         */
        static WorldAge load(final CompoundTag tag) {
            final WorldAge w = new WorldAge();
            final String name = tag.m_128461_("era");
            for (final Era e : Era.values()) {
                if (e.name().equals(name)) {
                    w.era = e;
                }
            }
            return w;
        }

        @Override
        public CompoundTag m_7176_(final CompoundTag tag) {
            // A null age writes no key, so load yields null again.
            if (era != null) {
                tag.m_128359_("era", era.name());
            }
            return tag;
        }
    }

    // ---------------- the herald ----------------

    private static void herald(final MinecraftServer server, final Era from, final Era to) {
        motd(server); // the server-info ping turns with the age
        final boolean rising = to.ordinal() > from.ordinal();
        final String title = to == Era.OFF ? "The Ages End" : to.title;
        // Example: COPPER to BRONZE gives "has dawned upon the realms". OFF to COPPER, or any move
        // back to an earlier age, gives "begins".
        final String sub = to == Era.OFF ? "Every craft is open to the realms"
            : (rising && from != Era.OFF) ? "has dawned upon the realms" : "begins";
        for (final ServerPlayer p : server.m_6846_().m_11314_()) {
            // Durations are in ticks: at 20 ticks per second this fades in over 1 s, stays 5 s and
            // fades out over 2 s.
            p.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(20, 100, 40));
            p.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(
                Component.m_237113_(title).m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD)));
            p.f_8906_.m_9829_(new ClientboundSetSubtitleTextPacket(
                Component.m_237113_(sub).m_130940_(ChatFormatting.YELLOW)));
            p.m_213846_(fancy("══════════════════════════════"));
            p.m_213846_(fancy("  ✦ " + title.toUpperCase(Locale.ROOT) + " ✦"));
            // Only OFF has an empty line. It gets no body line here and a fixed text in the news
            // entry below.
            if (!to.line.isEmpty()) {
                p.m_213846_(Component.m_237113_("§e  " + to.line));
            }
            p.m_213846_(fancy("══════════════════════════════"));
        }
        Cues.toAll(Cues.Cue.REALM_RISES);
        News.history("✦  " + title,
            to.line.isEmpty() ? "Every craft is open to the realms." : to.line, 0xF1C40F);
        AgeChronicle.ageTurned(server, from, to);
    }

    private static net.minecraft.network.chat.MutableComponent fancy(final String s) {
        return Component.m_237113_("§6§l" + s);
    }

    /** True when the world keeps no ages or its current age is at least {@code needed}. */
    public static boolean reached(final Era needed) {
        // Example: in IRON, reached(BRONZE) is true and reached(STEEL) is false; OFF reaches every
        // age.
        final Era now = current();
        return now == Era.OFF || now.ordinal() >= needed.ordinal();
    }
}
