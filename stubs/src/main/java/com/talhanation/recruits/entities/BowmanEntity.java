// Stand-in for the Recruits mod: com.talhanation.recruits.entities.BowmanEntity (only what Draroza calls).
package com.talhanation.recruits.entities;

public class BowmanEntity extends AbstractRecruitEntity implements IRangedRecruit, IStrategicFire {
}
