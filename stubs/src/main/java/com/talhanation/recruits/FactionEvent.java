// Stand-in for the Recruits mod: com.talhanation.recruits.FactionEvent (only what Draroza calls).
package com.talhanation.recruits;

public class FactionEvent extends net.minecraftforge.eventbus.api.Event {
}
