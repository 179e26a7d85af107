// Stand-in for Forge 1.20.1: net.minecraftforge.server.permission.nodes.PermissionTypes (only what Draroza calls).
package net.minecraftforge.server.permission.nodes;

public class PermissionTypes {
    public static final PermissionType<Boolean> BOOLEAN = new PermissionType<>(Boolean.class, "boolean");
}
