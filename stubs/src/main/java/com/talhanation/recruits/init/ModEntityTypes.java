// Stand-in for the Recruits mod: com.talhanation.recruits.init.ModEntityTypes (only what Draroza calls).
package com.talhanation.recruits.init;

public class ModEntityTypes {
}
