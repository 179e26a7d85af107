// Stand-in for the Siege Machine Compat mod: com.siegemachinecompat.network.RamJumpPacket (only what Draroza calls).
package com.siegemachinecompat.network;

public class RamJumpPacket {
}
