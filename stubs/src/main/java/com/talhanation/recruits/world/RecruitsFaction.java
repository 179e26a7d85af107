// Stand-in for the Recruits mod: com.talhanation.recruits.world.RecruitsFaction (only what Draroza calls).
package com.talhanation.recruits.world;

public class RecruitsFaction {
}
