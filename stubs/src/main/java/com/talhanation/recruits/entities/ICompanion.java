// Stand-in for the Recruits mod: com.talhanation.recruits.entities.ICompanion (only what Draroza calls).
package com.talhanation.recruits.entities;

public interface ICompanion {
}
