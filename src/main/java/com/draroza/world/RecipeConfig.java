package com.draroza.world;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.draroza.Draroza;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Turns Draroza's own recipes off and back on through config/draroza-recipes.txt, and exports
 * the jar's recipe files as a world data pack, where a file at the same path outranks the jar.
 */
public final class RecipeConfig {
    private RecipeConfig() {}

    private static final String PACK = "draroza_recipes";

    /** Lowercase ids from the file; null until read. */
    private static Set<String> disabled;

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve("draroza-recipes.txt");
    }

    /** ids switched off in config -- lowercase, so a typed id is not dismissed by a capital letter */
    static Set<String> disabled() {
        if (disabled == null) {
            disabled = new LinkedHashSet<>();
            try {
                if (Files.exists(file())) {
                    for (String line : Files.readAllLines(file(), StandardCharsets.UTF_8)) {
                        String t = line.trim();
                        // A '#' anywhere begins a comment, so an id can never contain '#'.
                        int hash = t.indexOf('#');
                        if (hash >= 0) t = t.substring(0, hash).trim();
                        // Blank and comment-only lines are dropped. Duplicates collapse, and the
                        // set keeps file order for list.
                        if (!t.isEmpty()) disabled.add(t.toLowerCase(Locale.ROOT));
                    }
                }
            } catch (IOException e) {
                // readAllLines fails before anything is added, so an unreadable file is cached as
                // an empty set until forget().
                Draroza.LOGGER.error("[Draroza] could not read {}", file(), e);
            }
        }
        return disabled;
    }

    /** Drop the cache so the next read is the file */
    static void forget() {
        disabled = null;
    }

    /**
     * Is this recipe off -- by the recipe id, or because the item it makes is?
     */
    static boolean off(String recipeId, String outputId) {
        Set<String> d = disabled();
        // Entries are lowercase, so ids must be passed in lowercase to match. An empty output id
        // never matches an output: entry, and an empty set short-circuits both lookups.
        return !d.isEmpty() && (d.contains(recipeId)
                || !outputId.isEmpty() && d.contains("output:" + outputId));
    }

    /** Rewrites the file: a two-line header, then one id a line. */
    private static void write(Set<String> ids) throws IOException {
        // The whole file is replaced: hand-written comments are lost, and only the header and the
        // current ids remain.
        List<String> lines = new ArrayList<>();
        lines.add("# Draroza recipes switched off: one recipe id a line, or output:<item id> for every recipe making it.");
        lines.add("# Edit with /wsdebug recipes disable|enable <id>, or by hand and then /reload.");
        lines.addAll(ids);
        Files.write(file(), lines, StandardCharsets.UTF_8);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("recipes")
                .then(Commands.m_82127_("list").executes(RecipeConfig::list))
                .then(Commands.m_82127_("disable")
                        .then(Commands.m_82129_("id", StringArgumentType.greedyString())
                                .executes(c -> toggle(c, true))))
                .then(Commands.m_82127_("enable")
                        .then(Commands.m_82129_("id", StringArgumentType.greedyString())
                                .executes(c -> toggle(c, false))))
                .then(Commands.m_82127_("export").executes(RecipeConfig::export));
    }

    private static int list(CommandContext<CommandSourceStack> c) {
        // The file is read afresh, so a hand edit shows here without /reload.
        forget();
        Set<String> d = disabled();
        c.getSource().m_288197_(() -> Component.m_237113_(d.isEmpty()
                ? "§7No recipe is switched off."
                : "§6Switched off (" + d.size() + "): §f" + String.join("§7, §f", d)), false);
        return d.size();
    }

    private static int toggle(CommandContext<CommandSourceStack> c, boolean off) {
        // greedyString takes the rest of the line, spaces included. It is trimmed and lowercased
        // to match the stored form.
        String id = StringArgumentType.getString(c, "id").trim().toLowerCase(Locale.ROOT);
        forget();
        // The change is made on a copy, so the cached set is never changed by a write that then
        // fails.
        Set<String> d = new LinkedHashSet<>(disabled());
        boolean changed = off ? d.add(id) : d.remove(id);
        if (!changed) {
            c.getSource().m_81352_(Component.m_237113_(id + (off
                    ? " is already switched off." : " is not switched off.")));
            return 0;
        }
        try {
            write(d);
        } catch (IOException e) {
            c.getSource().m_81352_(Component.m_237113_("Could not write " + file() + ": " + e.getMessage()));
            return 0;
        }
        // The cache is dropped again after writing, so the reload reads the new file.
        forget();
        reload(c.getSource().m_81377_(), c, (off ? "§7Switched off §f" : "§7Switched back on §f") + id);
        return 1;
    }

    /**
     * Copies the jar's recipe files into a world data pack, where a file at the same path
     * outranks the jar, and enables that pack.
     */
    private static int export(CommandContext<CommandSourceStack> c) {
        MinecraftServer server = c.getSource().m_81377_();
        Path pack = server.m_129843_(LevelResource.f_78180_).resolve(PACK);
        int n = 0;
        try {
            // If no "draroza" mod file is found, the lookup throws and the catch below reports it
            // as a failed export.
            Path jarData = ModList.get().getModFileById("draroza").getFile().findResource("data");
            Files.createDirectories(pack);
            // pack.mcmeta is rewritten on every export, unlike the recipe files.
            Files.writeString(pack.resolve("pack.mcmeta"),
                    "{\"pack\":{\"pack_format\":15,\"description\":\"Draroza's recipes, to edit: a file here outranks the jar. Delete it to go back.\"}}",
                    StandardCharsets.UTF_8);
            // Copy every data/<namespace>/recipes/**.json from the jar as it is.
            try (Stream<Path> all = Files.walk(jarData)) {
                for (Path p : (Iterable<Path>) all::iterator) {
                    // Backslashes become slashes so the split below works whatever separator the
                    // path uses.
                    String rel = jarData.relativize(p).toString().replace('\\', '/');
                    String[] parts = rel.split("/");
                    // rel looks like "<namespace>/recipes/<...>.json". Fewer than three parts
                    // means the file sits directly under a namespace and is skipped. Directories
                    // are skipped because they do not end in .json.
                    if (parts.length < 3 || !parts[1].equals("recipes") || !rel.endsWith(".json")) continue;
                    Path out = pack.resolve("data").resolve(rel);
                    if (Files.exists(out)) continue;   // a file already here is an edit -- leave it
                    Files.createDirectories(out.getParent());
                    Files.copy(p, out);
                    n++;
                }
            }
        } catch (Exception e) {
            c.getSource().m_81352_(Component.m_237113_("Export failed: " + e.getMessage()));
            Draroza.LOGGER.error("[Draroza] recipe export failed", e);
            return 0;
        }
        // n is copied into an unchanging local so the completion lambda can use it.
        int copied = n;
        // Rescan the pack folder so the new pack is known, then select it, since a newly found
        // folder pack is not enabled on its own.
        server.m_129891_().m_10506_();
        List<String> on = new ArrayList<>(server.m_129891_().m_10523_());
        // The pack is added only once, so running export again does not list it twice.
        if (!on.contains("file/" + PACK)) on.add("file/" + PACK);
        // Completion may happen off the server thread, so the message is sent through
        // server.execute.
        server.m_129861_(on).whenComplete((v, err) -> server.execute(() -> {
            if (err != null) {
                c.getSource().m_81352_(Component.m_237113_("The reload failed: " + err.getMessage()));
            } else {
                c.getSource().m_288197_(() -> Component.m_237113_(
                        "§aExported §f" + copied + "§a recipe file(s) to "
                                + "§f<world>/datapacks/" + PACK + "§a (existing files kept). §7Edit one there and /reload; delete it to go back to the jar's."), true);
            }
        }));
        return copied;
    }

    private static void reload(MinecraftServer server, CommandContext<CommandSourceStack> c, String done) {
        // This reloads with the same selected packs, so the data is read again and the recipe
        // off-list is checked afresh.
        server.m_129861_(server.m_129891_().m_10523_())
                .whenComplete((v, err) -> server.execute(() -> {
                    if (err != null) {
                        c.getSource().m_81352_(Component.m_237113_("The reload failed: " + err.getMessage()));
                    } else {
                        c.getSource().m_288197_(() -> Component.m_237113_(
                                done + "§7 -- every player has the new recipe book."), true);
                    }
                }));
    }
}
