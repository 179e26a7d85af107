// Stand-in for the Explosion Overhaul mod: com.vinlanx.explosionoverhaul.SpawnDustCloudPacket (only what Draroza calls).
package com.vinlanx.explosionoverhaul;

public class SpawnDustCloudPacket {
}
