// Stand-in for the Cuffed mod: com.lazrproductions.cuffed.restraints.base.RestraintType (only what Draroza calls).
package com.lazrproductions.cuffed.restraints.base;

public enum RestraintType {
    Arm,
    Leg
}
