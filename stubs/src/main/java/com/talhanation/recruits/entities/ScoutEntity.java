// Stand-in for the Recruits mod: com.talhanation.recruits.entities.ScoutEntity (only what Draroza calls).
package com.talhanation.recruits.entities;

public class ScoutEntity extends AbstractRecruitEntity {
}
