// Stand-in for the Recruits mod: com.talhanation.recruits.entities.NomadEntity (only what Draroza calls).
package com.talhanation.recruits.entities;

public class NomadEntity extends AbstractRecruitEntity implements IRangedRecruit {
}
