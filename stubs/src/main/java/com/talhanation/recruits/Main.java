// Stand-in for the Recruits mod: com.talhanation.recruits.Main (only what Draroza calls).
package com.talhanation.recruits;

public class Main {
}
