/*
 * Checks that a war of conquest declared on a vassal whose rebellion was crushed is kept across a
 * server restart and still reads back in war status.
 */
package com.draroza.war;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;
import com.draroza.core.RealmState;
import com.draroza.realm.Realms;

class WarDeclarationTest {

    @Test
    void aConquestDeclaredOnARebelVassalReadsBackAfterARestart() {
        try (Started s = Started.avalonAndBritannia()) {
            s.run("bob /realm fealty swear Avalon", "alice /realm fealty accept Britannia");
            RealmState st = RealmState.get(s.host().server());
            // A crushed rebellion takes a war fought out over hours; its outcome is set here.
            Realms.byName(st, "Britannia").rebellionCrushed = true;
            // Reading alice's messages here drops the fealty exchange, so the text checked next
            // holds only what the declaration told her.
            s.told("alice");
            s.run("alice give lithiccoins:coin/bust/gold 4", "alice /realm war declare Britannia conquest");
            String declared = s.told("alice");
            assertTrue(declared.contains("War declared!"), declared);

            s.restart().run("alice /realm war status");
            String status = s.told("alice");
            assertTrue(status.contains("Avalon vs Britannia — a war of conquest"), status);
        }
    }
}
