// Stand-in for Forge 1.20.1: net.minecraftforge.event.RegisterCommandsEvent (only what Draroza calls).
package net.minecraftforge.event;

public class RegisterCommandsEvent extends net.minecraftforge.eventbus.api.Event {
}
