// Stand-in for the Recruits mod: com.talhanation.recruits.entities.IRangedRecruit (only what Draroza calls).
package com.talhanation.recruits.entities;

public interface IRangedRecruit {
}
