// Stand-in for the Recruits mod: com.talhanation.recruits.world.RecruitsGroup (only what Draroza calls).
package com.talhanation.recruits.world;

public class RecruitsGroup {
}
