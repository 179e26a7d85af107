package com.draroza.camps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.fml.loading.FMLPaths;

/** Hiring a camp's men through the Recruits hire screen: a free company's man, and a brigand only once he yields. */
class CampHireTest {

    /**
     * alice (an op) sites a camp the sweep builds and mans, born a brigands' one or not by the owner's tuning file;
     * dan, the client's player, stands in it with coin (a full pack: an armoured man at a ransom costs hundreds).
     */
    private static Camp camp(Started s, boolean brigands) throws IOException {
        Files.writeString(FMLPaths.CONFIGDIR.get().resolve("draroza-tuning.json"), "{\"HOSTILE_AT_BIRTH\": " + (brigands ? 1 : 0) + "}");
        s.run("alice op", "alice /wsdebug tune reload", "alice at 2000 70 -12000", "alice /wsdebug camp spawn", "tick 200");
        Camp c = CampState.get(s.host().server()).camps.values().iterator().next();
        s.run("dan at " + c.x + " " + c.y + " " + c.z, "dan give minecraft:emerald 2304", "alice at " + c.x + " " + c.y + " " + c.z);
        s.told("dan");
        return c;
    }

    private static AbstractRecruitEntity man(Started s, UUID id) {
        return (AbstractRecruitEntity) s.host().server().m_129783_().m_8791_(id);
    }

    /** dan opens the man's hire screen and clicks Hire. */
    private static void hire(Started s, AbstractRecruitEntity man) {
        s.run("dan interact " + man.m_19879_(), "dan click 185 127", "tick 1");
    }

    @Test
    void aFreeCompanysManIsHiredAwayAndLeavesTheCampsRoll() throws IOException {
        try (Started s = Started.client("dan")) {
            Camp c = camp(s, false);
            AbstractRecruitEntity man = man(s, c.ghosts.iterator().next());
            hire(s, man);
            UUID dan = s.host().player("dan").m_20148_();
            assertEquals(dan, man.getOwnerUUID());
            assertFalse(c.ghosts.contains(man.m_20148_()));
            assertFalse(man.getPersistentData().m_128441_("wsCamp"));
            assertEquals(1, c.hires.get(dan));
        }
    }

    @Test
    void aBrigandWillNotServeUntilHeYieldsAndThenComesOverAsACaptiveAtARansom() throws IOException {
        try (Started s = Started.client("dan")) {
            Camp c = camp(s, true);
            ServerLevel level = s.host().server().m_129783_();
            AbstractRecruitEntity man = man(s, c.ghosts.iterator().next());
            hire(s, man);
            assertTrue(s.told("dan").contains(c.name + " has no interest in your money."));
            assertNull(man.getOwnerUUID());

            // alice cuts the camp down to its last stand; her lethal blow makes him yield.
            for (UUID g : c.ghosts.toArray(new UUID[0]))
                if (c.ghosts.size() > CampConfig.SURRENDER_LAST_STAND && !g.equals(man.m_20148_()))
                    s.run("alice hit " + level.m_8791_(g).m_19879_() + " 100");
            int cost = man.getCost();
            s.run("alice hit " + man.m_19879_() + " 100");
            assertTrue(s.told("dan").contains(man.m_7755_().getString() + " throws down their weapon."));
            assertEquals(cost * CampConfig.RANSOM_MULT, man.getCost());
            s.run("tick 40");
            assertNull(man.m_5448_(), "a man who has yielded is not set on dan");

            hire(s, man);
            assertEquals(s.host().player("dan").m_20148_(), man.getOwnerUUID());
            assertEquals(CampConfig.CAPTIVE_PERSONALITY, man.getPersistentData().m_128461_("wsPers").toLowerCase());
            assertEquals(CampConfig.CAPTIVE_LOYALTY, man.getPersistentData().m_128457_("wsLoyalty"), 0.01f);
            assertFalse(man.getPersistentData().m_128441_("wsCampYield"));
        }
    }
}
