// Stand-in for the Recruits mod: com.talhanation.recruits.RecruitEvents (only what Draroza calls).
package com.talhanation.recruits;

public class RecruitEvents {
}
