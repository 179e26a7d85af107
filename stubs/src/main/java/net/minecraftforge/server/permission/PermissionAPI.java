// Stand-in for Forge 1.20.1: net.minecraftforge.server.permission.PermissionAPI (only what Draroza calls).
package net.minecraftforge.server.permission;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.server.permission.events.PermissionGatherEvent;
import net.minecraftforge.server.permission.nodes.PermissionDynamicContext;
import net.minecraftforge.server.permission.nodes.PermissionNode;

/** Forge's default permission handler: each node answers with its default resolver. */
public class PermissionAPI {
    private static final Set<PermissionNode<?>> registered = new HashSet<>();

    /** Gathers the nodes mods register (the host calls this as the server starts). */
    public static void initializePermissionAPI() {
        PermissionGatherEvent.Nodes event = new PermissionGatherEvent.Nodes();
        MinecraftForge.EVENT_BUS.post(event);
        registered.clear();
        registered.addAll(event.getNodes());
    }

    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node, PermissionDynamicContext<?>... context) {
        if (!registered.contains(node)) {
            throw new IllegalStateException("Permission node " + node.getNodeName() + " was not registered");
        }
        return node.getDefaultResolver().resolve(player, player.m_20148_(), context);
    }
}
