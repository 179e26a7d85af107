// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageGroup (only what Draroza calls).
package com.talhanation.recruits.network;

public class MessageGroup {
}
