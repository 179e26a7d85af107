// Stand-in for the Recruits mod: com.talhanation.recruits.CommandEvents (only what Draroza calls).
package com.talhanation.recruits;

public class CommandEvents {
}
