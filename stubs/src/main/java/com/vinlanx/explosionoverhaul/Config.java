// Stand-in for the Explosion Overhaul mod: com.vinlanx.explosionoverhaul.Config (only what Draroza calls).
package com.vinlanx.explosionoverhaul;

public class Config {
}
