// Stand-in for the Recruits mod: com.talhanation.recruits.config.RecruitsServerConfig (only what Draroza calls).
package com.talhanation.recruits.config;

public class RecruitsServerConfig {
}
