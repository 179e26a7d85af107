// Stand-in for the Explosion Overhaul mod: com.vinlanx.explosionoverhaul.PacketHandler (only what Draroza calls).
package com.vinlanx.explosionoverhaul;

public class PacketHandler {
}
