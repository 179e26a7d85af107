// Stand-in for Forge 1.20.1: net.minecraftforge.server.permission.nodes.PermissionDynamicContext (only what Draroza calls).
package net.minecraftforge.server.permission.nodes;

/** Extra context a permission check may carry (a key and its value). */
public class PermissionDynamicContext<T> {
}
