/*
 * Checks the operator's list of switched-off recipes through the disable, enable and list
 * commands, including a mixed-case id and repeated requests.
 */
package com.draroza.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.draroza.Started;

/** The operator's list of recipes switched off, as /wsdebug recipes disable and enable keep it. */
class RecipeListTest {

    @Test
    void theListNamesWhatIsSwitchedOffAndARepeatIsRefused() {
        try (Started s = Started.server()) {
            // Reading alice's messages drops the op and move output, so the checked text starts
            // with the first list.
            s.run("alice op", "alice at 0 64 -12000").told("alice");
            // TFC:Alloy/Bronze is stored as tfc:alloy/bronze, so the lowercase repeat is refused
            // as already switched off.
            s.run("alice /wsdebug recipes list", "alice /wsdebug recipes disable TFC:Alloy/Bronze",
                    "alice /wsdebug recipes disable tfc:alloy/bronze", "alice /wsdebug recipes list");
            String told = s.told("alice");
            assertTrue(told.startsWith("No recipe is switched off.\n") && told.endsWith(
                    "tfc:alloy/bronze is already switched off.\nSwitched off (1): tfc:alloy/bronze"), told);
            s.run("alice /wsdebug recipes enable tfc:alloy/bronze", "alice /wsdebug recipes enable tfc:alloy/bronze",
                    "alice /wsdebug recipes list");
            told = s.told("alice");
            assertTrue(told.endsWith("tfc:alloy/bronze is not switched off.\nNo recipe is switched off."), told);
        }
    }
}
