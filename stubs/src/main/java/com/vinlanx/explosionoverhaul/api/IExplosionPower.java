// Stand-in for the Explosion Overhaul mod: com.vinlanx.explosionoverhaul.api.IExplosionPower (only what Draroza calls).
package com.vinlanx.explosionoverhaul.api;

public interface IExplosionPower {

    /** The power the explosion was made with. */
    float getPower();
}
