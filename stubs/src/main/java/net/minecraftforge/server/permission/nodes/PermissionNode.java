// Stand-in for Forge 1.20.1: net.minecraftforge.server.permission.nodes.PermissionNode (only what Draroza calls).
package net.minecraftforge.server.permission.nodes;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** A permission "modid.name" of some type, with the resolver that gives its default value. */
public class PermissionNode<T> {
    private final String nodeName;
    private final PermissionResolver<T> defaultResolver;

    public PermissionNode(String modId, String nodeName, PermissionType<T> type, PermissionResolver<T> defaultResolver) {
        this.nodeName = modId + "." + nodeName;
        this.defaultResolver = defaultResolver;
    }

    public String getNodeName() {
        return nodeName;
    }

    public PermissionResolver<T> getDefaultResolver() {
        return defaultResolver;
    }

    @FunctionalInterface
    public interface PermissionResolver<T> {
        T resolve(ServerPlayer player, UUID playerUUID, PermissionDynamicContext<?>... context);
    }
}
