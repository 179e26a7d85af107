/*
 * Drives the realm's role commands through a started server and checks both the replies each
 * player is told and the live realm state. A helper founds Avalon under alice, with bob and carol
 * invited and joined, and each test then plays out one scenario. The scenarios cover making roles,
 * granting and revoking powers, and appointing and dismissing members. They also cover the
 * proclaim power with its length limit and realm-wide pause, and the rule that a member who
 * manages roles may only hand on powers he holds himself.
 */
package com.draroza.realm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.RealmState;

/** Roles and their powers, and the decree a power lets its holder proclaim. */
class RealmRolesTest {

    /** Alice's Avalon with bob and carol as members. */
    private static Started avalonWithBobAndCarol() {
        Started s = Started.server();
        // Each join follows its own invite, so both players are members by the time the helper
        // returns.
        s.found("alice", "Avalon", "Camelot").run("bob at 0 64 0", "carol at 0 64 0",
                "alice /realm invite bob", "bob /realm join Avalon", "alice /realm invite carol", "carol /realm join Avalon");
        // Reading alice's messages here throws away the founding chatter, so each test's first
        // check on alice sees only its own reply.
        s.told("alice");
        return s;
    }

    /**
     * Reads the member record from the live realm state, so later checks see the effect of renames
     * and deletions at once.
     */
    private static Member member(Started s, String name) {
        return RealmState.get(s.host().server()).realm("avalon").members.get(s.host().player(name).m_20148_());
    }

    @Test
    void theCrownMakesARoleAndItsHolderProclaims() {
        try (Started s = avalonWithBobAndCarol()) {
            // bob holds only the commons powers at this point (claim, per the role list below), so
            // the request is refused.
            s.run("bob /realm role create herald");
            assertEquals("You lack the manage_roles power.", s.told("bob"));
            s.run("alice /realm role create herald", "alice /realm role grant herald proclaim");
            assertTrue(s.told("alice").endsWith("Granted proclaim to role herald."));
            s.run("alice /realm role appoint herald bob");
            assertEquals("✦ You have been appointed herald of Avalon. /realm role info bob shows what it lets you do.",
                    s.told("bob"));
            s.run("alice /realm role list");
            assertEquals("Roles\n commons — claim\n herald — proclaim", s.told("alice"));
            s.run("alice /realm role who bob");
            // The commons powers are merged into what bob may do without the commons being listed
            // among his roles.
            assertEquals("bob\n Roles: herald\n May: claim, proclaim", s.told("alice"));
            s.run("alice /realm role powers");
            assertTrue(s.told("alice").contains(" proclaim — issue royal decrees to the whole world"));

            s.run("carol /realm proclaim Hear ye");
            assertEquals("Only the crown, or a member whose role has the proclaim power, may issue a decree.", s.told("carol"));
            // 257 characters is one more than the 256 allowed.
            s.run("bob /realm proclaim " + "a".repeat(257));
            assertEquals("A decree is at most 256 characters.", s.told("bob"));
            s.run("bob /realm proclaim Hear ye");
            // The decree reaches carol, another member; only its opening up to the dash is
            // checked.
            assertTrue(s.told("carol").startsWith("📜 Avalon proclaims: Hear ye — "));
            // The crown is held back by the pause that bob's decree started, so the pause belongs
            // to the realm, not to each proclaimer.
            s.run("alice /realm proclaim Again");
            assertTrue(s.told("alice").startsWith("The heralds are still abroad with the last decree. Again in "));
        }
    }

    @Test
    void aPowerRevokedFromARoleIsLostToItsHolder() {
        try (Started s = avalonWithBobAndCarol()) {
            s.run("alice /realm role create herald", "alice /realm role grant herald proclaim",
                    "alice /realm role appoint herald bob");
            s.told("alice");
            // bob stays appointed to herald, but the role's power set is now empty, so proclaim is
            // lost to him too.
            s.run("alice /realm role revoke herald proclaim");
            assertEquals("Removed proclaim from role herald.", s.told("alice"));
            assertTrue(RealmState.get(s.host().server()).realm("avalon").roles.get("herald").perms.isEmpty());
            s.run("bob /realm proclaim Hear ye");
            assertEquals("Only the crown, or a member whose role has the proclaim power, may issue a decree.", s.told("bob"));
        }
    }

    @Test
    void rolesAreRenamedDismissedAndDeletedAndPowersStayWithTheCrown() {
        try (Started s = avalonWithBobAndCarol()) {
            // Naming a player where a power belongs draws a hint pointing to appoint instead.
            s.run("alice /realm role create steward", "alice /realm role grant steward carol");
            assertTrue(s.told("alice").endsWith(
                    "To put carol in a role: /realm role appoint steward carol. (grant and revoke give a role a power.)"));
            s.run("alice /realm role grant steward fly");
            assertTrue(s.told("alice").startsWith("Unknown power fly. One of: "));

            // A member who manages roles may hand on only the powers he holds himself.
            s.run("alice /realm role perm steward manage_roles on", "alice /realm role appoint steward bob",
                    "alice /realm role create marshal", "alice /realm role grant marshal kick");
            s.told("alice");
            // bob manages roles through steward but holds no kick, so he may not pass it on.
            s.run("bob /realm role grant steward kick");
            assertEquals("You may only grant powers you hold yourself; kick is the crown's to give.", s.told("bob"));
            // page carries no powers, so bob may create it and appoint carol to it.
            s.run("bob /realm role create page", "bob /realm role appoint page carol");
            assertTrue(s.told("bob").endsWith("Granted role page to carol."));
            s.run("bob /realm role appoint marshal carol");
            assertEquals("marshal carries kick, which you do not hold: only the crown may appoint to it.",
                    s.told("bob"));
            // Switching manage_roles off takes effect for bob at once, with no reappointment
            // needed.
            s.run("alice /realm role perm steward manage_roles off");
            s.run("bob /realm role create squire");
            assertTrue(s.told("bob").endsWith("You lack the manage_roles power."));

            // Renaming a role also renames it in each holder's role set, so carol now holds only
            // squire.
            s.run("alice /realm role rename page squire");
            assertEquals("The role page is now squire.", s.told("alice"));
            assertEquals(Set.of("squire"), member(s, "carol").roles);
            // The second dismiss finds nothing to remove and says so rather than failing silently.
            s.run("alice /realm role dismiss squire carol", "alice /realm role dismiss squire carol");
            assertEquals("Revoked role squire from carol.\ncarol does not hold squire.", s.told("alice"));
            // The commons can't be deleted; its powers can only be switched off.
            s.run("alice /realm role delete commons");
            assertEquals("The commons is everyone's role; untick its powers instead.", s.told("alice"));
            // Deleting steward also strips it from bob, so his role set ends up empty.
            s.run("alice /realm role delete steward");
            assertEquals("Deleted role steward.", s.told("alice"));
            assertTrue(member(s, "bob").roles.isEmpty());
        }
    }
}
