// Stand-in for the Recruits mod: com.talhanation.recruits.FactionEvents (only what Draroza calls).
package com.talhanation.recruits;

public class FactionEvents {
}
