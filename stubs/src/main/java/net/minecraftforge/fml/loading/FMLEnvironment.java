// Stand-in for Forge 1.20.1: net.minecraftforge.fml.loading.FMLEnvironment (the Dist the host runs).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** Set by the host: CLIENT when it runs a client, else DEDICATED_SERVER. DistExecutor reads it. */
    public static Dist dist = Dist.DEDICATED_SERVER;
}
