// Stand-in for the Siege Machine Compat mod: com.siegemachinecompat.network.RamSwingPacket (only what Draroza calls).
package com.siegemachinecompat.network;

public class RamSwingPacket {
}
