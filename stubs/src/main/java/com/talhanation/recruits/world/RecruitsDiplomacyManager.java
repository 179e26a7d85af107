// Stand-in for the Recruits mod: com.talhanation.recruits.world.RecruitsDiplomacyManager (only what Draroza calls).
package com.talhanation.recruits.world;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

/** How each team stands toward each other team: row team -> column team -> status. */
public class RecruitsDiplomacyManager {

    public enum DiplomacyStatus {
        NEUTRAL,
        ENEMY
    }

    public Map<String, Map<String, DiplomacyStatus>> diplomacyMap = new HashMap<>();

    public void setRelation(String team, String otherTeam, DiplomacyStatus status, ServerLevel level, boolean notify) {
        diplomacyMap.computeIfAbsent(team, t -> new HashMap<>()).put(otherTeam, status);
    }
}
