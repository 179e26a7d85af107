// Stand-in for the Recruits mod: com.talhanation.recruits.entities.IStrategicFire (only what Draroza calls).
package com.talhanation.recruits.entities;

public interface IStrategicFire {
}
