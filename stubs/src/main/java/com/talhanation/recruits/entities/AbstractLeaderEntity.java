// Stand-in for the Recruits mod: com.talhanation.recruits.entities.AbstractLeaderEntity (only what Draroza calls).
package com.talhanation.recruits.entities;

public abstract class AbstractLeaderEntity extends AbstractRecruitEntity {
}
