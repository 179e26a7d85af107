// Stand-in for the Recruits mod: com.talhanation.recruits.entities.ai.RecruitStrategicFire (only what Draroza calls).
package com.talhanation.recruits.entities.ai;

public class RecruitStrategicFire {
}
