// Stand-in for the Recruits mod: com.talhanation.recruits.entities.RecruitEntity (only what Draroza calls).
package com.talhanation.recruits.entities;

public class RecruitEntity extends AbstractRecruitEntity {
}
