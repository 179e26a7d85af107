// Stand-in for the Explosion Overhaul mod: com.vinlanx.explosionoverhaul.FlashEffectPacket (only what Draroza calls).
package com.vinlanx.explosionoverhaul;

public class FlashEffectPacket {
}
