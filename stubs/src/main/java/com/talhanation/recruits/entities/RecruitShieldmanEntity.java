// Stand-in for the Recruits mod: com.talhanation.recruits.entities.RecruitShieldmanEntity (only what Draroza calls).
package com.talhanation.recruits.entities;

public class RecruitShieldmanEntity extends AbstractRecruitEntity {
}
