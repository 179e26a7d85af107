// Stand-in for Forge 1.20.1: net.minecraftforge.server.permission.nodes.PermissionNode (only what Draroza calls).
package net.minecraftforge.server.permission.nodes;

public class PermissionNode<T> {
}
