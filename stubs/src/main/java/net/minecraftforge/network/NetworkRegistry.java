// Stand-in for Forge 1.20.1: net.minecraftforge.network.NetworkRegistry (only what Draroza calls).
package net.minecraftforge.network;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    /** The version string a side reports for a channel it does not have. */
    public static final String ABSENT = "ABSENT \uD83E\uDD14";

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                                                 Predicate<String> clientAcceptedVersions,
                                                 Predicate<String> serverAcceptedVersions) {
        return new SimpleChannel(name, networkProtocolVersion, clientAcceptedVersions, serverAcceptedVersions);
    }

    /** Accepts the given version, or a remote without the channel. */
    public static Predicate<String> acceptMissingOr(String protocolVersion) {
        return v -> ABSENT.equals(v) || protocolVersion.equals(v);
    }
}
