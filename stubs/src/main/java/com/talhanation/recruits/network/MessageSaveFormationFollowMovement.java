// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageSaveFormationFollowMovement (only what Draroza calls).
package com.talhanation.recruits.network;

public class MessageSaveFormationFollowMovement {
}
