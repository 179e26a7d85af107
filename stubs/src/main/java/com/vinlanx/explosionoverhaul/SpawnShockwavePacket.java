// Stand-in for the Explosion Overhaul mod: com.vinlanx.explosionoverhaul.SpawnShockwavePacket (only what Draroza calls).
package com.vinlanx.explosionoverhaul;

public class SpawnShockwavePacket {
}
