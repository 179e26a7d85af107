// Stand-in for the Recruits mod: com.talhanation.recruits.entities.SiegeEngineerEntity (only what Draroza calls).
package com.talhanation.recruits.entities;

public class SiegeEngineerEntity extends AbstractRecruitEntity {
}
