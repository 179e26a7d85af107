package com.draroza.wargear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.talhanation.recruits.entities.BowmanEntity;

import net.minecraftforge.registries.ForgeRegistries;

/** War Gear's bows: a bowman with TFC Archery's arrows looses them through its mixin as that mod's projectiles, where Recruits' own attack looses a vanilla arrow. */
class WarGearBowTest {

    @Test
    void aBowmanWithAnArcheryBowLoosesAtWhoeverStrikesHim() {
        try (Started s = Started.server()) {
            s.run("alice at 2000 64 -12000", "spawn recruits:bowman 2001 64 -12000 alice",
                    "bob at 2010 64 -12000");
            BowmanEntity bow = s.host().player("alice").m_284548_()
                    .m_6443_(BowmanEntity.class, s.host().player("alice").m_20191_().m_82400_(4), r -> true).get(0);
            assertEquals("tfc_arch:shortbow", ForgeRegistries.ITEMS.getKey(bow.m_21205_().m_41720_()).toString());
            s.run("bob hit " + bow.m_19879_(), "tick 40", "bob near 12");
            String near = s.told("bob near");
            assertTrue(near.contains("tfc_arch:stone_arrow"), near);
        }
    }
}
