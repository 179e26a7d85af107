// Stand-in for the Recruits mod: com.talhanation.recruits.RecruitEvent (only what Draroza calls).
package com.talhanation.recruits;

public class RecruitEvent extends net.minecraftforge.eventbus.api.Event {
}
