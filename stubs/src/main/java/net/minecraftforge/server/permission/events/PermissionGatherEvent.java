// Stand-in for Forge 1.20.1: net.minecraftforge.server.permission.events.PermissionGatherEvent (only what Draroza calls).
package net.minecraftforge.server.permission.events;

public class PermissionGatherEvent extends net.minecraftforge.eventbus.api.Event {
}
