package com.draroza.camps;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;

/** Camps the sweep sites by itself near a player, and the climate a camp must be built in. */
class CampSweepTest {

    @Test
    void theSweepSitesACampNearAPlayerAndRetiresItWhereTheLandIsTooColdToBuild() {
        try (Started s = Started.server()) {
            // The far north of the known world (z below -14000) averages under CLIMATE_MIN, -8 °C.
            s.run("alice op", "alice at 2000 64 -16800", "tick 200", "alice /wsdebug camp list");
            String list = s.told("alice");
            assertTrue(list.contains("⛺ Camps (1/"), list);
            Camp c = CampState.get(s.host().server()).camps.values().iterator().next();
            assertTrue(!c.built && c.z < -14000 && list.contains(c.id + " " + c.name), list);

            s.run("tick 200", "alice /wsdebug camp list");
            // A rumour of the camp may reach her first, by chance.
            list = s.told("alice");
            assertTrue(list.endsWith("No camps sited yet."), list);
        }
    }
}
