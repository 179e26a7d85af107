/*
 * Tests a realm's flag from alice's client with the painting and flag mods loaded. Alice draws a
 * red PNG, drops it on the Chancery's flag plate and sends it to the heralds. Staff commands
 * reject it, review it, approve it by a clicked button, and take it down; /realm flag fly succeeds
 * only once the flag is approved.
 */
package com.draroza.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.draroza.Started;

/** A realm's flag: the crown drops a picture on the Chancery's flag plate, the staff rule on it, the realm flies it. */
class FlagsTest {

    /** Clicks the topmost text on alice's screen that starts with {@code label}. */
    private static void click(Started s, String label) {
        // Ten ticks follow so the server's answer arrives.
        s.run("alice click " + s.at("alice", label), "tick 10");
    }

    /** Opens the court's flag plate, drops the picture on it and sends it to the heralds. */
    private static void send(Started s, Path picture) {
        // Clicking at 52, 40 opens the court, the first page, where the Flag button sits.
        s.run("alice key J", "tick 5", "alice click 52 40", "tick 5");
        click(s, "Flag…");
        s.run("alice drop " + picture);
        click(s, "Send to the heralds");
        // Escape closes the book, so the next send can open it again with J.
        s.run("alice key escape");
    }

    @Test
    void aDroppedFlagIsRefusedSentAgainApprovedFlownAndTakenDown() throws Exception {
        // The picture is a 92 by 60 PNG filled with the colour 0xB22222, written to a temporary
        // file.
        Path picture = Files.createTempFile("flag", ".png");
        BufferedImage red = new BufferedImage(92, 60, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 92; x++) for (int y = 0; y < 60; y++) red.setRGB(x, y, 0xB22222);
        ImageIO.write(red, "png", picture.toFile());
        // The two named mods are loaded on the client along with the game.
        try (Started s = Started.client("alice", "immersive_paintings", "betsyross")) {
            s.run("alice at 0 64 -12000").found("alice", "Avalon", "Camelot").run("tick 40", "alice op");
            s.told("alice");
            send(s, picture);
            assertTrue(s.told("alice").contains("⚑ Your flag goes to the heralds."));

            // After the rejection alice holds a standard, yet flying fails, since the realm has no
            // flag.
            s.run("alice /staff flag reject Avalon", "alice give betsyross:flag_standard", "alice /realm flag fly");
            String told = s.told("alice");
            assertTrue(told.contains("⚑ The heralds refuse your flag. You may send another.")
                    && told.contains("⚑ Avalon: flag rejected.")
                    && told.endsWith("Your realm has no flag yet. The crown raises one in the Chancery."), told);

            send(s, picture);
            // The flag is sent again, so flying now fails because it waits on review, and the
            // review list shows an Approve button.
            s.run("alice /realm flag fly", "alice /staff flag review", "tick 5");
            assertTrue(s.told("alice").contains("Your realm's flag still waits on the heralds."));
            click(s, "Approve");
            s.run("alice /realm flag fly");
            told = s.told("alice");
            assertTrue(told.contains("⚑ The heralds approve your flag. It flies for the realm.")
                    && told.contains("⚑ The flag of Avalon is sewn onto your "), told);

            s.run("alice /staff flag clear Avalon", "alice /staff flag clear Avalon", "alice /staff flag review");
            // The second clear finds no flag, and the review list is empty.
            assertEquals("⚑ Avalon: flag taken down.\nAvalon has no flag.\nNo flag awaits review.", s.told("alice"));
        }
    }
}
