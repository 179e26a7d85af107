package com.draroza;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import com.draroza.core.DrarozaConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraftforge.host.Host;

/**
 * The program started as the start command starts it: the stand-in host loads the mods on a world
 * folder and runs input lines. Keeps what each player is told, as the start prints it.
 */
public final class Started implements AutoCloseable {

    private final Path world;
    private String client;
    private final List<String> mods;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Host host;

    private Started(Path world, String client, String... mods) {
        this.world = world;
        this.client = client;
        this.mods = List.of(mods);
        start();
    }

    /** A server on a new world folder, with {@code mods} reported as loaded besides the three (as --mod ID). */
    public static Started server(String... mods) {
        return new Started(newWorld(), null, mods);
    }

    /** A server with {@code mods} reported as loaded and the client of {@code player}, on a new world folder. */
    public static Started client(String player, String... mods) {
        return new Started(newWorld(), player, mods);
    }

    /** A server with alice's Avalon (capital Camelot) seated at 0 0 and bob's Britannia (Londinium) at 3000 3000. */
    public static Started avalonAndBritannia() {
        Started s = server();
        s.run("alice at 0 64 0").found("alice", "Avalon", "Camelot");
        s.run("bob at 3000 64 3000").found("bob", "Britannia", "Londinium");
        return s;
    }

    private static Path newWorld() {
        try {
            return Files.createTempDirectory("draroza-test").resolve("world");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void start() {
        host = Host.start(world, client, new PrintStream(out, true, StandardCharsets.UTF_8), mods);
    }

    public Host host() {
        return host;
    }

    /** Runs input lines, as on the start's standard input. */
    public Started run(String... lines) {
        for (String line : lines) host.line(line);
        return this;
    }

    /** Gives {@code player} the founding cost, DrarozaConfig.FOUNDING_ITEMS, and founds {@code realm} with its capital. */
    public Started found(String player, String realm, String capital) {
        for (DrarozaConfig.Cost c : DrarozaConfig.FOUNDING_ITEMS) run(player + " give " + c.item() + " " + c.count());
        return run(player + " /realm found " + realm + " " + capital);
    }

    /** A free man spawned at {@code x z}, hired by {@code lord} (the client's player) from his hire screen into the company of his kind. */
    public AbstractRecruitEntity hire(String lord, int x, int z) {
        return hire(lord, "recruit", x, z);
    }

    /** As {@link #hire(String, int, int)}, a man of Recruits' {@code kind} (recruit, bowman, ...). */
    public AbstractRecruitEntity hire(String lord, String kind, int x, int z) {
        run("spawn recruits:" + kind + " " + x + " 64 " + z);
        int id = Integer.parseInt(told("spawn").split(" ")[0]);
        run(lord + " give minecraft:emerald 8", lord + " interact " + id, lord + " click 185 127", "tick 1", lord + " key escape");
        return (AbstractRecruitEntity) host.player(lord).m_284548_().m_6815_(id);
    }

    /** What {@code player} was told since the last call, one message a line, colour codes removed. */
    public String told(String player) {
        String prefix = player + ": ";
        String all = out.toString(StandardCharsets.UTF_8);
        out.reset();
        return all.lines().filter(l -> l.startsWith(prefix))
                .map(l -> l.substring(prefix.length()).replaceAll("§.", ""))
                .collect(Collectors.joining("\n"));
    }

    /** Where {@code player}'s screen last drew a text starting with {@code label} (the topmost), as "X Y" just inside it. */
    public String at(String player, String label) {
        String[] xy = null;
        String screen = run(player + " screen").told(player + " screen");
        for (String l : screen.split("\n")) {
            int i = l.lastIndexOf(" @");
            if (i > 0 && l.substring(0, i).replaceAll("§.", "").startsWith(label)) xy = l.substring(i + 2).split(",");
        }
        if (xy == null) throw new AssertionError("'" + label + "' is not on the screen:\n" + screen);
        return (Integer.parseInt(xy[0]) + 2) + " " + (Integer.parseInt(xy[1]) + 2);
    }

    /**
     * A shapeless recipe {@code id} making {@code result} of the {@code slots} (an item id, or "a|b" for a slot taking
     * either) into the world's data pack "test", which the operator's /reload finds.
     */
    public Started recipe(String id, String result, String... slots) {
        String[] at = id.split(":", 2);
        String ingredients = java.util.Arrays.stream(slots).map(slot -> java.util.Arrays.stream(slot.split("\\|"))
                .map(item -> "{\"item\":\"" + item + "\"}").collect(Collectors.joining(",", "[", "]")))
                .collect(Collectors.joining(","));
        Path file = host.server().m_129843_(net.minecraft.world.level.storage.LevelResource.f_78180_)
                .resolve("test/data/" + at[0] + "/recipes/" + at[1] + ".json");
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, "{\"type\":\"minecraft:crafting_shapeless\",\"ingredients\":[" + ingredients
                    + "],\"result\":{\"item\":\"" + result + "\"}}");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** Stops the program, saving the world, and starts it again on the same world folder. */
    public Started restart() {
        host.stop();
        out.reset();
        start();
        return this;
    }

    /** As {@link #restart()}, with the client of {@code player} this time. */
    public Started restartAs(String player) {
        client = player;
        return restart();
    }

    @Override
    public void close() {
        host.stop();
    }
}
