// Stand-in for the Recruits mod: com.talhanation.recruits.FactionEvents (only what Draroza calls).
package com.talhanation.recruits;

import com.talhanation.recruits.world.RecruitsDiplomacyManager;
import com.talhanation.recruits.world.RecruitsFactionManager;

public class FactionEvents {

    public static RecruitsDiplomacyManager recruitsDiplomacyManager = new RecruitsDiplomacyManager();

    /** The factions players found and join from the faction screen. */
    public static RecruitsFactionManager recruitsFactionManager = new RecruitsFactionManager();
}
