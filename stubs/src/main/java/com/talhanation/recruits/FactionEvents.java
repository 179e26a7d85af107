// Stand-in for the Recruits mod: com.talhanation.recruits.FactionEvents (only what Draroza calls).
package com.talhanation.recruits;

import com.talhanation.recruits.world.RecruitsDiplomacyManager;

public class FactionEvents {

    public static RecruitsDiplomacyManager recruitsDiplomacyManager = new RecruitsDiplomacyManager();
}
