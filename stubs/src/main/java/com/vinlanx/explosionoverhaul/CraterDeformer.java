// Stand-in for the Explosion Overhaul mod: com.vinlanx.explosionoverhaul.CraterDeformer (only what Draroza calls).
package com.vinlanx.explosionoverhaul;

public class CraterDeformer {
}
