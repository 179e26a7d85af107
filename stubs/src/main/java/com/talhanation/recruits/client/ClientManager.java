// Stand-in for the Recruits mod: com.talhanation.recruits.client.ClientManager (only what Draroza calls).
package com.talhanation.recruits.client;

public class ClientManager {
}
