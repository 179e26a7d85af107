// Stand-in for Forge 1.20.1: net.minecraftforge.server.permission.PermissionAPI (only what Draroza calls).
package net.minecraftforge.server.permission;

public class PermissionAPI {
}
