// Stand-in for the Recruits mod: com.talhanation.recruits.world.RecruitsFaction (only what Draroza calls).
package com.talhanation.recruits.world;

import java.util.UUID;

/** A Recruits faction (team) and its leader. */
public class RecruitsFaction {

    private final UUID teamLeaderUUID;

    public RecruitsFaction(UUID teamLeaderUUID) {
        this.teamLeaderUUID = teamLeaderUUID;
    }

    public UUID getTeamLeaderUUID() {
        return teamLeaderUUID;
    }
}
