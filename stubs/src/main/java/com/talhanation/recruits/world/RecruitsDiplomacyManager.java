// Stand-in for the Recruits mod: com.talhanation.recruits.world.RecruitsDiplomacyManager (only what Draroza calls).
package com.talhanation.recruits.world;

public class RecruitsDiplomacyManager {
}
