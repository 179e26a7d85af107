// Stand-in for the Recruits mod: com.talhanation.recruits.entities.CrossBowmanEntity (only what Draroza calls).
package com.talhanation.recruits.entities;

public class CrossBowmanEntity extends AbstractRecruitEntity implements IRangedRecruit, IStrategicFire {
}
