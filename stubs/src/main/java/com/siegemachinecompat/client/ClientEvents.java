// Stand-in for the Siege Machine Compat mod: com.siegemachinecompat.client.ClientEvents (only what Draroza calls).
package com.siegemachinecompat.client;

public class ClientEvents {
}
