// Stand-in for the Recruits mod: com.talhanation.recruits.entities.VillagerNobleEntity (only what Draroza calls).
package com.talhanation.recruits.entities;

public class VillagerNobleEntity extends AbstractRecruitEntity {
}
