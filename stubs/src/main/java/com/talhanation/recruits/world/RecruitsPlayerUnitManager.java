// Stand-in for the Recruits mod: com.talhanation.recruits.world.RecruitsPlayerUnitManager (only what Draroza calls).
package com.talhanation.recruits.world;

public class RecruitsPlayerUnitManager {
}
