// Stand-in for the Recruits mod: com.talhanation.recruits.init.ModShortcuts (only what Draroza calls).
package com.talhanation.recruits.init;

public class ModShortcuts {
}
