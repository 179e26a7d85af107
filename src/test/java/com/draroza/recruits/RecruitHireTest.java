/*
 * One client test writes a tuning file that caps each lord at one man and reloads it. It then
 * hires through hire-screen clicks three times: first with no emeralds, then with ten, then a
 * second man past the cap. Emeralds are counted across the whole player inventory to show what
 * each attempt cost. The finally block removes the file and reloads tuning, so later tests see the
 * defaults again.
 */
package com.draroza.recruits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.Tuning;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;

/** Hiring through the Recruits hire screen (the mod's HireScreen): the price paid, and the army cap at the door. */
class RecruitHireTest {

    private static int emeralds(ServerPlayer p) {
        int n = 0;
        for (int i = 0; i < p.m_150109_().m_6643_(); i++)
            if (BuiltInRegistries.f_257033_.m_7981_(p.m_150109_().m_8020_(i).m_41720_()).toString().equals("minecraft:emerald")) n += p.m_150109_().m_8020_(i).m_41613_();
        return n;
    }

    @Test
    void aHireIsPaidForAndALordAtHisCapIsRefusedAndKeepsHisCoin() throws Exception {
        Path file = null;
        try (Started s = Started.client("ann")) {
            file = FMLPaths.CONFIGDIR.get().resolve("draroza-tuning.json");
            // The cap must be on disk before the reload command that follows; otherwise the reload
            // would find no cap.
            Files.writeString(file, "{\"RECRUITS_PER_PLAYER\": 1}");
            s.run("ann op", "ann /wsdebug tune reload", "ann at 2000 64 -12000",
                    "spawn recruits:recruit 2001 64 -12000", "spawn recruits:recruit 2002 64 -12000");
            ServerPlayer ann = s.host().player("ann");
            List<AbstractRecruitEntity> men = ann.m_284548_().m_6443_(AbstractRecruitEntity.class, ann.m_20191_().m_82400_(8), r -> true);
            AbstractRecruitEntity first = men.get(0), second = men.get(1);
            s.told("ann");

            s.run("ann interact " + first.m_19879_(), "ann click 185 127", "tick 1");
            assertTrue(s.told("ann").contains("You need " + first.getCost()), "no coin, no hire");
            assertNull(first.getOwnerUUID());

            s.run("ann give minecraft:emerald 10", "ann interact " + first.m_19879_(), "ann click 185 127", "tick 1");
            assertEquals(ann.m_20148_(), first.getOwnerUUID());
            // Ten emeralds were given, so the purse must hold 10 minus the man's cost; for
            // example, 7 if he costs 3.
            assertEquals(10 - first.getCost(), emeralds(ann));

            s.run("ann interact " + second.m_19879_(), "ann click 185 127", "tick 1");
            assertTrue(s.told("ann").contains("You already keep 1 men -- no lord may keep more than 1."));
            assertNull(second.getOwnerUUID());
            // After the refused hire, the purse must still hold that same figure.
            assertEquals(10 - first.getCost(), emeralds(ann), "a refused hire costs nothing");
        } finally {
            // file stays null if starting the session threw, and deletion is then skipped.
            if (file != null) Files.deleteIfExists(file);
            Tuning.load();
        }
    }
}
