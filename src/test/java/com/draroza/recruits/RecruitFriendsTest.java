/*
 * A realm's member may wound another lord's recruit until their two realms are allied; after that,
 * the same blow leaves him unharmed.
 */
package com.draroza.recruits;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.server.level.ServerPlayer;

/** Recruit diplomacy: no strikes on a friend's men. */
class RecruitFriendsTest {

    @Test
    void aBlowOnAnAllysManIsRefusedThatLandedBeforeTheAlliance() {
        try (Started s = Started.server()) {
            s.run("alice at 0 64 -12000").found("alice", "Alba", "Albaton");
            s.run("bob at 1600 64 -12000").found("bob", "Brea", "Breaton");
            s.run("spawn recruits:recruit 1601 64 -12000 bob", "alice at 1603 64 -12000");
            ServerPlayer bob = s.host().player("bob");
            AbstractRecruitEntity man = bob.m_284548_().m_6443_(AbstractRecruitEntity.class, bob.m_20191_().m_82400_(8), r -> true).get(0);
            s.run("alice hit " + man.m_19879_() + " 2");
            assertEquals(18f, man.m_21223_(), "a stranger's man may be struck");
            // Both offers, one from each side, come before the third command's blow. Health
            // staying at 18 shows that the first 2-point blow stood and the second was refused.
            s.run("alice /realm ally offer Brea", "bob /realm ally offer Alba", "alice hit " + man.m_19879_() + " 2");
            assertEquals(18f, man.m_21223_(), "an ally's may not");
        }
    }
}
