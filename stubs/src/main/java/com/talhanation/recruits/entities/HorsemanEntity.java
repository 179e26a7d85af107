// Stand-in for the Recruits mod: com.talhanation.recruits.entities.HorsemanEntity (only what Draroza calls).
package com.talhanation.recruits.entities;

public class HorsemanEntity extends AbstractRecruitEntity {
}
