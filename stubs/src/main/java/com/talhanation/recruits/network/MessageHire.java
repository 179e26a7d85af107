// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageHire (only what Draroza calls).
package com.talhanation.recruits.network;

public class MessageHire {
}
