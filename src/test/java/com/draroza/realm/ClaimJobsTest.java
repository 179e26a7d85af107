/*
 * Scripts two realms on one chunk row and checks how land beyond each capital is claimed,
 * released, claimed on the move and taken in war. The helper founds both realms and makes carol a
 * member, then reads off the founders' messages so each test sees only its own replies. Claims are
 * paid for with logs given just before each one. The capital's own ground does not count in
 * territory, so territory sizes measure claims alone.
 */
package com.draroza.realm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.DrarozaConfig;
import com.draroza.core.RealmState;
import com.draroza.war.War;

/** Land claimed, ceded and taken: alice's Avalon (chunks -3..3 on row -750) and bob's Britannia (chunks 9..15). */
class ClaimJobsTest {

    /** Avalon at 0 -12000 with carol as a member, Britannia at 200 -12000: twelve chunks apart, free ground between. */
    private static Started avalonAndBritannia() {
        Started s = Started.server();
        s.run("alice at 0 64 -12000").found("alice", "Avalon", "Camelot");
        s.run("bob at 200 64 -12000").found("bob", "Britannia", "Londinium");
        s.run("carol at 10 64 -12000", "alice /realm invite carol", "carol /realm join Avalon");
        // Reading these messages here discards the founding and joining replies before a test
        // begins.
        s.told("alice");
        s.told("carol");
        return s;
    }

    /**
     * Realms are looked up by id, here the lowercase form of the founded name.
     */
    private static Realm realm(Started s, String id) {
        return RealmState.get(s.host().server()).realm(id);
    }

    @Test
    void aMemberCedesAChunkButWhileTheRealmIsSealedOnlyTheCrownMay() {
        try (Started s = avalonAndBritannia()) {
            // x 70 lies in chunk 4 (70 / 16 = 4.375, floored) and z -12000 in row -750; the twelve
            // logs pay for alice's claim.
            s.run("alice give minecraft:oak_log 12", "alice at 70 64 -12000", "alice /realm land claim",
                    "carol at 70 64 -12000", "carol /realm land cede", "carol /realm unclaim");
            // carol's cede releases the chunk, so the unclaim right after it finds nothing of
            // Avalon's there.
            assertEquals("Released chunk (4, -750).\nYour realm does not claim this chunk.", s.told("carol"));
            assertTrue(realm(s, "avalon").territory.isEmpty());

            // The capital's fief is no claim to give up.
            s.run("alice at 0 64 -12000", "alice /realm unclaim");
            assertTrue(s.told("alice").endsWith("Your realm does not claim this chunk."));

            // The chunk is claimed again and the realm sealed; after that carol, a plain member,
            // is refused while alice as the crown may still release it.
            s.run("alice give minecraft:oak_log 12", "alice at 70 64 -12000", "alice /realm claim",
                    "alice /realm lockdown on", "carol /realm unclaim");
            assertTrue(s.told("carol").endsWith(
                    "The realm is sealed: only the crown, stewards and members whose role grants claim may release land."));
            s.run("alice /realm unclaim");
            assertTrue(s.told("alice").endsWith("Released chunk (4, -750)."));
            // bob stands at x 200, chunk 12, on his own capital's ground, which is not a claim.
            s.run("bob /realm land cede");
            assertTrue(s.told("bob").endsWith("Your realm does not claim this chunk."));
        }
    }

    @Test
    void anOfficerWalkingWithAutoclaimClaimsEachChunkHeCanPayFor() {
        try (Started s = avalonAndBritannia()) {
            // carol holds no claim power, so autoclaim is refused to her.
            s.run("carol /realm autoclaim on");
            assertEquals("Only the crown, stewards and members whose role grants the claim power may use autoclaim.",
                    s.told("carol"));

            // Twelve logs pay for one chunk: walking to x 70 claims chunk 4, and at x 86, chunk 5,
            // she is short the next twelve.
            s.run("alice give minecraft:oak_log 12", "alice /realm autoclaim on", "alice at 70 64 -12000", "tick 10",
                    "alice at 86 64 -12000", "tick 10");
            String told = s.told("alice");
            assertTrue(told.contains("⚑ Claimed this chunk for Avalon. (1/"), told);
            assertTrue(told.endsWith("Autoclaim: this chunk costs 12x Logs and you are short 12x Logs."), told);
            // Only the one paid chunk is held.
            assertEquals(1, realm(s, "avalon").territory.size());
        }
    }

    @Test
    void atWarGroundIsTakenFromTheEdgeByCommandOrByWalkingIn() {
        try (Started s = avalonAndBritannia()) {
            // These static settings drop the new-realm peace and the muster wait so the war starts
            // after a few ticks; being static, they stay set for later code in the same JVM unless
            // reset.
            DrarozaConfig.NEW_REALM_PROTECTION_MS = 0;
            DrarozaConfig.WAR_MUSTER_MS = 0;
            DrarozaConfig.WAR_MUSTER_PROOF_MS = 1;
            // alice takes chunks 4 and 5 with 24 logs; bob, with 36, claims chunks 8, 7 and 6,
            // working toward her from his capital's edge at chunk 9.
            s.run("alice give minecraft:oak_log 24", "alice at 70 64 -12000", "alice /realm claim",
                    "alice at 86 64 -12000", "alice /realm claim", "bob give minecraft:oak_log 36");
            for (int x : new int[] {135, 120, 100}) s.run("bob at " + x + " 64 -12000", "bob /realm claim");
            // At x 100, chunk 6, contesting before any war is refused.
            s.run("alice at 100 64 -12000", "alice /realm contest");
            assertTrue(s.told("alice").endsWith("You are not at war with Britannia."));

            // After the declaration and ticks, chunk 8 at x 135 is refused because Avalon's land
            // ends at chunk 5, while chunk 6 at x 100 borders it and is taken.
            s.run("alice give lithiccoins:coin/bust/gold 4", "alice /realm war declare Britannia subjugate", "tick 100",
                    "alice at 135 64 -12000", "alice /realm contest", "alice at 100 64 -12000", "alice /realm contest");
            String told = s.told("alice");
            assertTrue(told.contains("You can only take ground that borders land you already hold."), told);
            assertTrue(told.endsWith("⚔ Taken from Britannia — this ground is yours while the war lasts."), told);

            // Walking with autocontest takes chunk 7 at x 120; at x 180, chunk 11, it meets
            // Britannia's capital ground and stops.
            s.run("alice /realm autocontest on", "alice at 120 64 -12000", "tick 10", "alice at 180 64 -12000", "tick 10");
            told = s.told("alice");
            assertTrue(told.contains("⚔ Taken from Britannia"), told);
            assertTrue(told.endsWith("Autocontest: That is Britannia's capital — a capital cannot be taken chunk by chunk. "
                    + "Hold its town square to take the whole capital."), told);
            // Avalon now holds chunks 4 to 7 and Britannia only chunk 8; the two chunks taken give
            // twice CONTEST_SCORE.
            assertEquals(4, realm(s, "avalon").territory.size());
            assertEquals(1, realm(s, "britannia").territory.size());
            War w = RealmState.get(s.host().server()).wars.values().iterator().next();
            assertEquals(2 * DrarozaConfig.CONTEST_SCORE, w.atkContestScore);
        }
    }
}
