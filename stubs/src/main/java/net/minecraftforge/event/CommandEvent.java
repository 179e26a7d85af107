// Stand-in for Forge 1.20.1: net.minecraftforge.event.CommandEvent (only what Draroza calls).
package net.minecraftforge.event;

public class CommandEvent extends net.minecraftforge.eventbus.api.Event {
}
