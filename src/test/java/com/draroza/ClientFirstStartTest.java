package com.draroza;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.siegemachinecompat.client.ClientEvents;

import org.junit.jupiter.api.Test;

/** A client's first start (a JVM of its own, as the checks run once a session): the title screen's first-look and siege-key checks. */
class ClientFirstStartTest {

    @Test
    void aFirstStartAsksTheLookFirstAndJoinsOnceItIsChosen() {
        try (Started s = Started.client("alice")) {
            s.run("alice screen");
            String look = s.told("alice screen");
            assertTrue(look.contains("[FirstLookScreen") && look.contains("Enter the realms"), look);
            assertNull(s.host().player("alice"));
            // The siege screen key is taken off B, so B no longer opens the ladder and ram screen.
            assertTrue(ClientEvents.SIEGE_SCREEN_KEY.m_90862_());

            s.run("alice click 240 154");
            assertNotNull(s.host().player("alice"));
            s.run("alice screen");
            assertTrue(s.told("alice screen").contains("[no screen open]"));
        }
    }
}
