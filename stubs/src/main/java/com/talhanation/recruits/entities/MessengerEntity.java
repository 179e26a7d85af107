// Stand-in for the Recruits mod: com.talhanation.recruits.entities.MessengerEntity (only what Draroza calls).
package com.talhanation.recruits.entities;

public class MessengerEntity extends AbstractRecruitEntity {
}
