// Stand-in for the Recruits mod: com.talhanation.recruits.config.RecruitsClientConfig (only what Draroza calls).
package com.talhanation.recruits.config;

public class RecruitsClientConfig {
}
