// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageClearUpkeepGui (only what Draroza calls).
package com.talhanation.recruits.network;

public class MessageClearUpkeepGui {
}
