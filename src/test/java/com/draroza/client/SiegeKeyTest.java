package com.draroza.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.draroza.Started;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * The siege screen key: the first start takes it off B, so B is free; a player who binds it again (the
 * Controls screen saves it to options.txt) opens the command book's Engines page with it, not the ladder
 * and ram screen, and closes the book with it.
 */
class SiegeKeyTest {

    @Test
    void bFreedAtTheFirstStartAndBoundAgainOpensTheBooksEnginesPage() throws Exception {
        try (Started s = Started.client("alice")) {
            s.run("alice click 240 154", "alice at 2000 64 -12000", "alice key B", "alice screen");
            assertTrue(s.told("alice screen").contains("[no screen open]"));

            Path options = FMLPaths.GAMEDIR.get().resolve("options.txt");
            Files.writeString(options, Files.readString(options).replace(
                    "key_key.siegemachinecompat.siege_screen:key.keyboard.unknown", "key_key.siegemachinecompat.siege_screen:key.keyboard.b"));
            s.restart().run("alice at 2000 64 -12000", "alice key B", "alice screen");
            String book = s.told("alice screen");
            assertTrue(book.contains("[CommandBookScreen") && book.contains("ENGINES IN SIGHT"), book);
            s.run("alice key B", "alice screen");
            assertTrue(s.told("alice screen").contains("[no screen open]"));
        }
    }
}
